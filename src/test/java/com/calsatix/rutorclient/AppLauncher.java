package com.calsatix.rutorclient;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.Spinner;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the app as a user would, against the stand-in of stubs/ (see README): first the user
 * chooses the first server in settings, then the launcher activity starts, its loads finish and a
 * picture of its window is saved to target/. Left out of the normal test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {
    @Test
    public void launch() throws Exception {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        Spinner servers = settings.findViewById(R.id.serverMethod);
        TestSite.waitFor(() -> servers.getAdapter() != null && servers.getAdapter().getCount() > 0);
        settings.onBackPressed();

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView list = main.findViewById(R.id.recViewTorrentList);
        TestSite.waitFor(() -> list.getAdapter().getItemCount() > 0);
        System.out.println("Rows shown: " + list.getAdapter().getItemCount());
        System.out.println("Window picture: " + save(main.getWindow().getDecorView(), "target/app-start.png"));
    }

    static String save(View view, String path) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        File file = new File(path);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file.getAbsolutePath();
    }
}
