/*
 * Tests LoadData both through the app and on its own, checking the TestSite rule's lists of
 * requested paths and sent cookies.
 */
package com.calsatix.rutorclient;

import static org.junit.Assert.*;

import android.content.Context;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LoadDataTest {
    private final Context context = RuntimeEnvironment.getApplication();
    @Rule
    public final TestSite site = new TestSite();

    @Test
    public void loadsGoThroughTheChosenServerAndSendTheCookieItSet() {
        site.choose(context);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView list = main.findViewById(R.id.recViewTorrentList);
        TestSite.waitFor(() -> list.getAdapter().getItemCount() == 7);
        // Measuring and laying out the list creates the view holders, so the header row at
        // position 3 can be clicked.
        list.measure(0, 0);
        list.layout(0, 0, 320, 2000);
        list.findViewHolderForAdapterPosition(3).itemView.performClick(); // the Зарубежные фильмы header
        TestSite.waitFor(() -> list.getAdapter().getItemCount() == 16);

        assertEquals(Arrays.asList("/top", "/browse/0/1/0/0"), site.paths);
        // The first request has no cookie; the second sends back the "s=session1" set by the first
        // reply.
        assertEquals(Arrays.asList("", "s=session1"), site.cookies);
    }

    @Test
    public void withoutServerNothingIsRequestedAndFailedRepliesGiveEmptyPage() {
        LoadData load = new LoadData();
        load.Init(context, "s=session1", "/torrent/1/t1");
        // With no serverLink stored, getData returns "" before any request is made.
        assertEquals("", load.getData());
        assertTrue(site.paths.isEmpty());

        site.choose(context);
        load.Init(context, "s=session1", "/gone/9");
        assertEquals("", load.getData());
        // A failing path is still requested and recorded, yet yields "".
        assertEquals(List.of("/gone/9"), site.paths);
        load.Init(context, "s=session1", "/torrent/1/t1");
        // A good reply comes back unchanged as the page text.
        assertEquals(TestSite.torrent("1"), load.getData());
    }
}
