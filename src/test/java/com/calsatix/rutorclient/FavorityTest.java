/*
 * Robolectric tests of the favourites screen, checked against the TestSite rule, whose paths and
 * cookies lists record each request. Each test first chooses a server, starts MainActivity and
 * waits for the seven rows of the top list; that load also sets the session cookie "s=session1".
 * Favourites are then written straight into the "strFavouritites" preference as JSON before the
 * screen opens. The tests cover the list, opening a favourite, refreshing each favourite from its
 * page, and clearing.
 */
package com.calsatix.rutorclient;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class FavorityTest {
    private final SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("rutcli", Context.MODE_PRIVATE);
    /**
     * A favourite whose page fails: "/gone/9" yields an empty page, so a refresh must leave it
     * exactly as stored. In the list its row reads "01-01-2020 Old Film 1 GB".
     */
    private final TorrentLink gone = new TorrentLink("01-01-2020", "", "", "/gone/9", "Old Film", "", "", "", "1 GB", "", "", null, false, "magnet:?xt=urn:btih:OLD");
    private static final Gson GSON = new Gson();
    @Rule
    public final TestSite site = new TestSite();
    private MainActivity main;

    @Before
    public void setUp() {
        site.choose(RuntimeEnvironment.getApplication());
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestSite.waitFor(() -> topRows().getItemCount() == 7);
    }

    private RecyclerView.Adapter<?> topRows() {
        return ((RecyclerView) main.findViewById(R.id.recViewTorrentList)).getAdapter();
    }

    private void save(TorrentLink... links) {
        // commit writes synchronously, so the list is stored before the next step runs.
        prefs.edit().putString("strFavouritites", GSON.toJson(Arrays.asList(links))).commit();
    }

    private TorrentLink[] stored() {
        TorrentLink[] links = GSON.fromJson(prefs.getString("strFavouritites", ""), TorrentLink[].class);
        // An empty or missing preference parses to null, which becomes an empty array so length
        // checks still work after clearing.
        return links == null ? new TorrentLink[0] : links;
    }

    /** Opens Favority as MainActivity's menu does. */
    private Favority open() {
        // Going through the menu makes MainActivity build the intent, including the cookie extra.
        // That started intent is then used to build Favority.
        shadowOf(main).clickMenuItem(R.id.action_favourity);
        return Robolectric.buildActivity(Favority.class, shadowOf(main).getNextStartedActivity()).setup().get();
    }

    private static ListView list(Favority favority) {
        return favority.findViewById(R.id.ListViewFavourities);
    }

    private static String row(Favority favority, int i) {
        return list(favority).getAdapter().getItem(i).toString();
    }

    @Test
    public void listShowsFavouritesOpensTheTappedOneAndReloadsOnReturn() {
        TorrentLink top = ((TorrentListAdapter) topRows()).getTorrentLinkArrayList().get(1);
        save(gone, top);
        Favority favority = open();
        assertEquals(2, list(favority).getAdapter().getCount());
        // Runs of whitespace are collapsed to single spaces, so only the order of date, title and
        // size is checked.
        assertEquals("01-01-2020 Old Film 1 GB", row(favority, 0).replaceAll("\\s+", " ").trim());
        assertTrue(row(favority, 1).contains("Top One"));

        shadowOf(list(favority)).performItemClick(1);
        ShadowActivity.IntentForResult opened = shadowOf(favority).getNextStartedActivityForResult();
        assertEquals(ViewTorrentLink.class.getName(), opened.intent.getComponent().getClassName());
        // A tapped favourite opens for a result with request code 11, passing the stored
        // TorrentLink and the session cookie from the top load.
        assertEquals(11, opened.requestCode);
        assertEquals("/torrent/1/t1", ((TorrentLink) opened.intent.getSerializableExtra("TorrentLink")).getInfoLink());
        assertEquals("s=session1", opened.intent.getStringExtra("cookie"));

        save(top); // the star on the opened page removed the other one
        // Returning with request code 11 makes the list reread the stored favourites, so the entry
        // dropped by save(top) disappears.
        shadowOf(favority).receiveResult(opened.intent, 11, new Intent());
        assertEquals(1, list(favority).getAdapter().getCount());
        assertTrue(row(favority, 0).contains("Top One"));
    }

    @Test
    public void refreshUpdatesEachFavouriteFromItsPageWithTheGivenCookieAndKeepsOnesWhosePageFails() {
        TorrentLink top = ((TorrentListAdapter) topRows()).getTorrentLinkArrayList().get(1);
        save(top, gone);
        Favority favority = open();
        shadowOf(favority).clickMenuItem(R.id.action_check);
        Dialog progress = ShadowDialog.getLatestDialog();
        // Back does not close the progress dialog; it stays open until the refresh ends.
        progress.onBackPressed(); // stays until the refresh ends
        assertTrue(progress.isShowing());
        // The first favourite's title changes once its page has been read.
        TestSite.waitFor(() -> stored()[0].getTitle().startsWith("Film"));
        assertFalse(progress.isShowing());

        TorrentLink updated = stored()[0], kept = stored()[1];
        assertEquals("Film 1 (2019) BDRip", updated.getTitle());
        assertEquals("magnet:?xt=urn:btih:NEW1", updated.getMagnetLink());
        assertEquals("2.25 GB", updated.getSize());
        assertEquals("17-12-2026 10:00:00", updated.getDate());
        assertEquals("/torrent/1/t1", updated.getInfoLink());
        // Comparing the JSON checks that every field of the failed favourite stayed the same.
        assertEquals(GSON.toJson(gone), GSON.toJson(kept));
        assertTrue(row(favority, 0).contains("Film 1 (2019) BDRip"));
        // Refresh fetches the pages in stored order after the top load, and sends the cookie from
        // MainActivity's intent with each one.
        assertEquals(Arrays.asList("/top", "/torrent/1/t1", "/gone/9"), site.paths);
        assertEquals(Arrays.asList("", "s=session1", "s=session1"), site.cookies);
    }

    @Test
    public void favourityRefreshStoresTheMagnetWithoutItsQuoteAndAfterClearingSavesNone() {
        String proxy = GSON.fromJson(prefs.getString("serverLink", ""), String[].class)[1];
        // Sets separate proxy preferences, with the host taken from entry 1 of the chosen
        // serverLink, before refreshing a favourite whose link is a full URL.
        prefs.edit().putString("prefixHttps", "http://").putString("hostWebLink", proxy)
                .putString("openLink", "/browse.php?u=").putString("endLink", "&b=24").commit();
        save(new TorrentLink("", "", "", "http://rutor.info/torrent/5/t5", "Five", "", "", "", "", "", "", null, false, ""));
        // Built directly with an empty cookie extra, not through MainActivity's menu.
        Favourity favourity = Robolectric.buildActivity(Favourity.class, new Intent().putExtra("cookie", "")).setup().get();
        shadowOf(favourity).clickMenuItem(R.id.action_check);
        TestSite.waitFor(() -> stored()[0].getTitle().startsWith("Film"));
        assertEquals("magnet:?xt=urn:btih:NEW5", stored()[0].getMagnetLink());

        shadowOf(favourity).clickMenuItem(R.id.action_clear);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs the posted dialog click before the checks.
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(favourity).clickMenuItem(R.id.action_check);
        // After clearing, a refresh has nothing to fetch, so the test only waits for the progress
        // dialog to close.
        TestSite.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        assertEquals(0, stored().length);
        assertEquals(0, ((ListView) favourity.findViewById(R.id.ListViewFavourities)).getCount());
    }

    @Test
    public void clearEmptiesFavouritesOnlyWhenConfirmed() {
        save(gone);
        Favority favority = open();
        shadowOf(favority).clickMenuItem(R.id.action_clear);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, stored().length);
        assertEquals(1, list(favority).getAdapter().getCount());

        shadowOf(favority).clickMenuItem(R.id.action_clear);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // A confirmed clear stores an empty string instead of removing the key, and stored() reads
        // that as no favourites.
        assertEquals("", prefs.getString("strFavouritites", null));
        assertEquals(0, list(favority).getAdapter().getCount());
    }
}
