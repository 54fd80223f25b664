/*
 * Drives MainActivity and SettingsActivity together under Robolectric, with TestSite serving the
 * pages. Each test starts MainActivity, opens settings through its menu and changes controls. It
 * then leaves settings by back or the up button and hands the result to MainActivity to check how
 * it applies the saved preferences. The helpers must run in order: startMain sets mainController
 * and main, openSettings records the started intent in opened, and returnToMain replays that
 * intent with the settings result. Preferences live in the "rutcli" file that TestSite.choose also
 * writes.
 */
package com.calsatix.rutorclient;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.Menu;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
    /**
     * This is the same preference file the app and TestSite.choose use, so values put here before
     * startMain are what the activities read, and values they save can be asserted here.
     */
    private final SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("rutcli", Context.MODE_PRIVATE);
    @Rule
    public final TestSite site = new TestSite();
    private ActivityController<MainActivity> mainController;
    private MainActivity main;
    private ShadowActivity.IntentForResult opened;

    @Before
    public void setUp() {
        // Runs after the rule has started the server, so choose can read its port.
        site.choose(RuntimeEnvironment.getApplication());
    }

    private void startMain() {
        mainController = Robolectric.buildActivity(MainActivity.class).setup();
        main = mainController.get();
        // Waits for the /top page to load; seven entries match its three headings and four rows,
        // and the tests treat position 0 as a heading and position 1 as the Top One row.
        TestSite.waitFor(() -> list().getAdapter().getItemCount() == 7);
    }

    private RecyclerView list() {
        // Goes through the controller rather than main, so after a recreate it finds the new
        // activity's list.
        return mainController.get().findViewById(R.id.recViewTorrentList);
    }

    /** Opens the settings as MainActivity's menu does. */
    private SettingsActivity openSettings() {
        shadowOf(main).clickMenuItem(R.id.action_settings);
        opened = shadowOf(main).getNextStartedActivityForResult();
        // Settings must be started for result with request code 9; returnToMain feeds the result
        // back for the same intent.
        assertEquals(9, opened.requestCode);
        return Robolectric.buildActivity(SettingsActivity.class, opened.intent).setup().get();
    }

    private void returnToMain(SettingsActivity settings) {
        // The settings screen sets result code 9 as well; after delivery the looper runs so
        // MainActivity applies the result.
        assertEquals(9, shadowOf(settings).getResultCode());
        shadowOf(main).receiveResult(opened.intent, 9, shadowOf(settings).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
    }

    private float textSize(int position) {
        RecyclerView list = list();
        // A RecyclerView has no view holders until measured and laid out; the 320 by 2000 area
        // gives the rows holders, so findViewHolderForAdapterPosition does not return null.
        list.measure(0, 0);
        list.layout(0, 0, 320, 2000);
        // The assertions compare this pixel size directly with the seek bar values.
        return ((TextView) list.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.textViewLink)).getTextSize();
    }

    /**
     * Clicks a button of the most recent AlertDialog, then runs the looper so the button's
     * listener takes effect.
     */
    private static void clickDialogButton(int which) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void sizesSortAndCategoriesSavedOnBackAreUsedByMainActivity() {
        // Starts with two categories saved, the second being the one the dialog lists at index 2.
        prefs.edit().putString("select_category", "Все категории;Музыка").commit();
        startMain();
        SettingsActivity settings = openSettings();
        ((SeekBar) settings.findViewById(R.id.seekBarListParagraph)).setProgress(30);
        ((SeekBar) settings.findViewById(R.id.seekBarList)).setProgress(20);
        ((SeekBar) settings.findViewById(R.id.seekBarInfo)).setProgress(18);
        ((Spinner) settings.findViewById(R.id.spinMethod)).setSelection(2);
        // Opens the multi-choice category dialog; idling lets it show before getLatestDialog reads
        // it.
        settings.findViewById(R.id.multi_spinner).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ListView categories = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        shadowOf(categories).performItemClick(1); // tick Зарубежные фильмы
        shadowOf(categories).performItemClick(2); // untick Музыка
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        // Back is the path that saves: the preferences are asserted right after it, before any
        // result reaches MainActivity.
        settings.onBackPressed();

        assertTrue(settings.isFinishing());
        assertEquals(18, prefs.getInt("textSizeInfo", 0));
        // Index 1 was added and index 2 removed, so the untouched first entry stays in front and
        // the entries remain joined by ";".
        assertEquals("Все категории;Зарубежные фильмы", prefs.getString("select_category", ""));
        returnToMain(settings);
        // Position 0 takes the paragraph seek bar's size and position 1 the list seek bar's.
        assertEquals(30f, textSize(0), 0.01);
        assertEquals(20f, textSize(1), 0.01);

        // The saved categories become items in group 1 of the action bar toolbar's menu; the loop
        // collects only that group's titles.
        Menu menu = ((Toolbar) main.findViewById(androidx.appcompat.R.id.action_bar)).getMenu();
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == 1) shown.add(menu.getItem(i).getTitle().toString());
        }
        assertEquals(List.of("Все категории", "Зарубежные фильмы"), shown);
        // Item id 1 is the second category; choosing it loads a browse page, so paths grows from
        // the /top request to two entries.
        menu.performIdentifierAction(1, 0);
        TestSite.waitFor(() -> site.paths.size() == 2);
        // TestSite.page reads this path as page 0 of category 1.
        assertEquals("/browse/0/1/0/4", site.lastPath());
    }

    @Test
    public void lightThemeSavedByUpButtonRecreatesMainActivityLight() {
        startMain();
        SettingsActivity settings = openSettings();
        ((Switch) settings.findViewById(R.id.switchTheme)).setChecked(true);
        // android.R.id.home is the up button; it must save the same way back does.
        shadowOf(settings).clickMenuItem(android.R.id.home);

        assertTrue(settings.isFinishing());
        returnToMain(settings);
        // After the result MainActivity recreates itself, so the controller now holds a new
        // instance.
        MainActivity recreated = mainController.get();
        assertNotSame(main, recreated);
        // getThemeResId is called by reflection to read the theme the new instance was built with.
        assertEquals(R.style.AppThemeLight, (int) ReflectionHelpers.callInstanceMethod(recreated, "getThemeResId"));
    }

    @Test
    public void chosenTorrentAppAndDirectAccessAreSavedAndTheAppGetsLongPressedLinks() {
        ComponentName app = new ComponentName("org.torrent.app", "org.torrent.app.Add");
        // Registers one activity answering ACTION_VIEW intents for magnet links, the kind the
        // settings spinner lists.
        IntentFilter magnets = new IntentFilter(Intent.ACTION_VIEW);
        magnets.addCategory(Intent.CATEGORY_DEFAULT);
        magnets.addDataScheme("magnet");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(app);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(app, magnets);
        // This saved package is not installed.
        prefs.edit().putString("packageName", "org.removed.app").commit();
        startMain();
        SettingsActivity settings = openSettings();
        Spinner apps = settings.findViewById(R.id.appMethod);
        // The list holds the one registered app and the "-" entry.
        assertEquals(2, apps.getCount());
        assertEquals(1, apps.getSelectedItemPosition()); // the saved app is gone: "-", ask
        // Position 0 is the registered app, saved below under its package name.
        apps.setSelection(0);
        ((Switch) settings.findViewById(R.id.switchNetwork)).setChecked(true);
        settings.onBackPressed();

        assertEquals("org.torrent.app", prefs.getString("packageName", ""));
        assertTrue(prefs.getBoolean("useProxy", false));
        // Called only to lay out the list so row 1 has a view holder.
        textSize(1);
        // A long press on the Top One row hands its magnet link straight to the saved app.
        list().findViewHolderForAdapterPosition(1).itemView.performLongClick();
        Intent sent = shadowOf(main).getNextStartedActivity();
        assertEquals(app, sent.getComponent());
        // This is the href TestSite.row(1, ...) wrote into the row.
        assertEquals("magnet:?xt=urn:btih:HASH1&dn=t1", sent.getDataString());
    }
}
