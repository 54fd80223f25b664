/*
 * Robolectric tests of the main screen that drive MainActivity as a user would, through menu
 * items, list rows, the search form and the back key. They check the paths the TestSite rule
 * records, the rows in the TorrentListAdapter, and toasts. Helpers load the top list, lay out the
 * RecyclerView so row views exist, scroll to the end to load more, and trigger a pull to refresh.
 * Row counts serve as page markers: the top list has 7 rows, a first category or search page has
 * 16, and each later page adds 2.
 */
package com.calsatix.rutorclient;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Rule
    public final TestSite site = new TestSite();
    private MainActivity activity;
    private RecyclerView list;

    /**
     * Does not call site.choose, so tests that use start alone run with no server chosen.
     */
    private void start() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        list = activity.findViewById(R.id.recViewTorrentList);
    }

    private ArrayList<TorrentLink> rows() {
        return ((TorrentListAdapter) list.getAdapter()).getTorrentLinkArrayList();
    }

    /**
     * Chooses the site's server first, then waits for the seven rows of the top list.
     */
    private void startWithTop() {
        site.choose(RuntimeEnvironment.getApplication());
        start();
        TestSite.waitFor(() -> rows().size() == 7);
    }

    @Test
    public void topListShowsCategoryHeadersEachFollowedByItsTorrents() {
        startWithTop();
        assertEquals("/top", site.lastPath());
        ArrayList<TorrentLink> rows = rows();
        assertTrue(rows.get(0).getCategory());
        assertEquals("Топ торренты за последние 24 часа", rows.get(0).getCategoryName());
        assertEquals("Top One", rows.get(1).getTitle());
        assertTrue(rows.get(3).getCategory());
        assertEquals("Зарубежные фильмы", rows.get(3).getCategoryName());
        assertEquals("/browse/0/1/0/0", rows.get(3).getCategoryLink());
        assertEquals("Игры", rows.get(5).getCategoryName());
        list.measure(0, 0);
        list.layout(0, 0, 320, 2000);
        String shown = ((TextView) list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.textViewLink)).getText().toString();
        // Non-breaking spaces are turned into plain ones so the row text can be compared as one
        // line.
        assertEquals("11 Дек 26 Top One (11/1) 1.1 GB 3", shown.replace('\u00a0', ' ').trim());
    }

    @Test
    public void withNoServerChosenTheToastAsksForOne() {
        start();
        // Without a server, the screen asks for one by toast and sends no request.
        assertEquals("Выберите сервер для доступа", ShadowToast.getTextOfLatestToast());
        assertTrue(site.paths.isEmpty());
    }

    private View rowView(int position) {
        // Measures at 320×400, scrolls, then measures and lays out again, because the scroll takes
        // effect only at the next layout. After that, the holder for the position exists.
        list.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 320, 400);
        list.scrollToPosition(position);
        list.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 320, 400);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private void openKinoFromTop() {
        startWithTop();
        rowView(3).performClick();
        TestSite.waitFor(() -> rows().size() == 16);
    }

    private void scrollToEnd(String expectedPath, int expectedRows) {
        rowView(0);
        // Scrolling far past the end reaches the last row, which triggers the next page. The wait
        // ends once the expected path has been requested and the row count matches.
        list.scrollBy(0, 100000);
        TestSite.waitFor(() -> site.lastPath().equals(expectedPath) && rows().size() == expectedRows);
    }

    private void refresh() throws Exception {
        // Reads SwipeRefreshLayout's private listener field by reflection and calls onRefresh, as
        // a pull gesture would.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(activity.findViewById(R.id.swipe_refresh_layout))).onRefresh();
    }

    private Menu menu() {
        // The menu sits on the toolbar used as the action bar, found by appcompat's action_bar id.
        return ((Toolbar) activity.findViewById(androidx.appcompat.R.id.action_bar)).getMenu();
    }

    @Test
    public void tappingOrEnterOnACategoryHeaderLoadsItsBrowsePageHeaderFirst() {
        openKinoFromTop();
        assertEquals("/browse/0/1/0/0", site.lastPath());
        assertTrue(rows().get(0).getCategory());
        assertEquals("Зарубежные фильмы", rows().get(0).getCategoryName());
        assertEquals("Cat1 100", rows().get(1).getTitle());

        startWithTop();
        View header = rowView(5);
        // The row needs focus so that the Enter key event reaches it.
        assertTrue(header.requestFocus());
        header.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        TestSite.waitFor(() -> rows().size() == 16);
        // Position 5 is the Игры header, whose browse link carries category 8.
        assertEquals("/browse/0/8/0/0", site.lastPath());
        assertEquals("Игры", rows().get(0).getCategoryName());
    }

    @Test
    public void scrollingToTheEndOfACategoryAppendsTheNextPageUntilTheListEnds() {
        openKinoFromTop();
        scrollToEnd("/browse/1/1/0/0", 18);
        // Page 1 of the category appends two rows: 16 + 2 = 18.
        assertEquals("Cat1 201", rows().get(17).getTitle());

        scrollToEnd("/browse/2/1/0/0", 18);
        // Page 2 adds nothing: the row count stays at 18 and the reachEndList toast appears.
        TestSite.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(activity.getString(R.string.reachEndList), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void scrollingTheTopListLoadsNoMorePages() {
        startWithTop();
        rowView(0);
        list.scrollBy(0, 100000);
        TorrentView torrentView = (TorrentView) activity.getSupportFragmentManager().findFragmentById(R.id.torrent_view_container);
        // Scrolling the top list starts no load: isLoading stays false and the page counter stays
        // at 0.
        assertFalse(torrentView.isLoading);
        assertEquals(0, ((TorrentListAdapter) list.getAdapter()).getCurrPage());
    }

    @Test
    public void pullToRefreshReloadsTheCurrentListFromPageZero() throws Exception {
        startWithTop();
        refresh();
        // Refreshing the top list makes a second request for /top and leaves seven rows.
        TestSite.waitFor(() -> site.paths.size() == 2 && rows().size() == 7);
        assertEquals("/top", site.lastPath());

        openKinoFromTop();
        scrollToEnd("/browse/1/1/0/0", 18);
        refresh();
        // After page 1 was appended, a refresh goes back to page 0 of the category, giving 16
        // rows.
        TestSite.waitFor(() -> rows().size() == 16);
        assertEquals("/browse/0/1/0/0", site.lastPath());
    }

    @Test
    public void longPressHandsTheMagnetLinkToTheChosenAppAChooserOrShare() {
        startWithTop();
        Context context = RuntimeEnvironment.getApplication();
        rowView(1).performLongClick();
        Intent share = shadowOf(activity).getNextStartedActivity();
        // With no app for magnet links and none chosen, the magnet is shared as text through a
        // chooser.
        assertEquals(Intent.ACTION_CHOOSER, share.getAction());
        Intent shared = share.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, shared.getAction());
        assertEquals("magnet:?xt=urn:btih:HASH1&dn=t1", shared.getStringExtra(Intent.EXTRA_TEXT));

        // Registers a test activity that accepts VIEW intents with the magnet scheme.
        ComponentName app = new ComponentName("org.example.torrent", "org.example.torrent.AddActivity");
        shadowOf(context.getPackageManager()).addActivityIfNotPresent(app);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("magnet");
        shadowOf(context.getPackageManager()).addIntentFilterForActivity(app, filter);
        rowView(1).performLongClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // Once an app can view magnet links, the chooser wraps a VIEW intent that carries the link
        // as its data.
        assertEquals("magnet:?xt=urn:btih:HASH1&dn=t1", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getDataString());

        // With "packageName" set, a long press sends the link straight to that app's activity,
        // with no chooser.
        context.getSharedPreferences("rutcli", Context.MODE_PRIVATE).edit().putString("packageName", "org.example.torrent").commit();
        rowView(2).performLongClick();
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(app, sent.getComponent());
        assertEquals("magnet:?xt=urn:btih:HASH2&dn=t2", sent.getDataString());
    }

    @Test
    public void backStepsThroughTheListsShownThenLeaves() {
        openKinoFromTop();
        shadowOf(activity).clickMenuItem(R.id.action_search);
        ((AutoCompleteTextView) activity.findViewById(R.id.searchSort_list)).setText(activity.getResources().getStringArray(R.array.sortMethod)[1], false);
        search("abc");
        assertEquals("/search/0/0/0/2/abc", site.lastPath());
        // Item 8 is a category item, and its browse page gives 15 rows.
        activity.onOptionsItemSelected(menu().findItem(8));
        TestSite.waitFor(() -> rows().size() == 15);

        // Each back removes the current list from the history and reloads the previous one from
        // page 0. The 16 rows after the extended search show this.
        activity.onBackPressed();
        TestSite.waitFor(() -> site.lastPath().equals("/search/0/0/0/2/abc") && rows().size() == 16);
        scrollToEnd("/search/1/0/0/2/abc", 18);

        activity.onBackPressed();
        TestSite.waitFor(() -> site.lastPath().equals("/browse/0/1/0/0") && rows().size() == 16);
        activity.onBackPressed();
        TestSite.waitFor(() -> rows().size() == 7);
        assertEquals("/top", site.lastPath());
        assertFalse(activity.isFinishing());
        // At the top list, the only history entry left, back finishes the activity.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void categoryMenuHoldsTheTickedCategoriesAndLoadsOneInTheChosenOrder() {
        RuntimeEnvironment.getApplication().getSharedPreferences("rutcli", Context.MODE_PRIVATE).edit()
                .putString("select_category", "Зарубежные фильмы;Игры").putInt("sortMethod", 2).commit();
        startWithTop();
        // Five items: the three from main_menu plus the two ticked categories. Item id 2, an
        // unticked category, is absent.
        assertEquals(5, menu().size());
        assertEquals("Игры", menu().findItem(8).getTitle().toString());
        assertNull(menu().findItem(2));

        activity.onOptionsItemSelected(menu().findItem(8));
        TestSite.waitFor(() -> rows().size() == 15);
        // The category query combines category 8 with the stored sort method, which appears as 4
        // in the path.
        assertEquals("/browse/0/8/0/4", site.lastPath());
        // Paging keeps that sort: the page 1 path also ends in /0/4, and it adds two rows, 15 + 2
        // = 17.
        scrollToEnd("/browse/1/8/0/4", 17);
        assertEquals("/browse/1/8/0/4", site.lastPath());
    }

    private void search(String text) {
        shadowOf(activity).clickMenuItem(R.id.action_search);
        ((EditText) activity.findViewById(R.id.textSearch)).setText(text);
        activity.findViewById(R.id.buttonBottomSearch).performClick();
        // Waits for a path ending in the text and for a 16-row first page.
        TestSite.waitFor(() -> site.lastPath().endsWith("/" + text) && rows().size() == 16);
    }

    @Test
    public void searchFillsTheMainListEverywhereOrInTheCurrentCategory() {
        openKinoFromTop();
        shadowOf(activity).clickMenuItem(R.id.action_search);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.search_container).getVisibility());
        activity.findViewById(R.id.buttonBottomSearch).performClick();
        // An empty search sends no request: only the top and category loads are recorded.
        assertEquals(2, site.paths.size());

        AutoCompleteTextView sort = activity.findViewById(R.id.searchSort_list);
        sort.setText(activity.getResources().getStringArray(R.array.sortMethod)[1], false);
        ((RadioButton) activity.findViewById(R.id.rb_current_cat)).setChecked(true);
        EditText text = activity.findViewById(R.id.textSearch);
        text.setText("abc");
        text.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        TestSite.waitFor(() -> rows().size() == 16);
        // rb_current_cat puts the current category, 1, into the path. Submitting with the
        // keyboard's search action works like the button and hides the form.
        assertEquals("/search/0/1/0/2/abc", site.lastPath());
        assertEquals(View.GONE, activity.findViewById(R.id.search_container).getVisibility());
        // Search results get a header row named after the search text.
        assertEquals("Поиск: abc", rows().get(0).getCategoryName());
        assertEquals("abc 100", rows().get(1).getTitle());

        ((RadioButton) activity.findViewById(R.id.rb_every_where)).setChecked(true);
        search("xyz");
        assertEquals("/search/0/0/0/2/xyz", site.lastPath());
    }

    @Test
    public void historyListsPastSearchesLatestFirstRepeatsOnTapAndResetClearsTheForm() {
        startWithTop();
        search("abc");
        search("xyz");
        search("abc");
        shadowOf(activity).clickMenuItem(R.id.action_search);
        ListView history = activity.findViewById(R.id.right_list_view);
        // Three searches with one text repeated give two history entries, latest first.
        assertEquals(2, history.getAdapter().getCount());
        assertEquals("abc", history.getAdapter().getItem(0));
        assertEquals("xyz", history.getAdapter().getItem(1));

        shadowOf(history).performItemClick(1);
        TestSite.waitFor(() -> site.lastPath().endsWith("/xyz"));
        // A tap on a history entry searches that text again; here the path holds sort 0.
        assertEquals("/search/0/0/0/0/xyz", site.lastPath());
        // The stored history is ";"-joined, latest first, so xyz has moved ahead of abc.
        assertEquals("xyz;abc", RuntimeEnvironment.getApplication().getSharedPreferences("rutcli", Context.MODE_PRIVATE).getString("strHistory", ""));

        AutoCompleteTextView sort = activity.findViewById(R.id.searchSort_list);
        sort.setText("x", false);
        ((RadioButton) activity.findViewById(R.id.rb_current_cat)).setChecked(true);
        ((EditText) activity.findViewById(R.id.textSearch)).setText("q");
        // Reset puts the sort back to its first entry, the scope to everywhere and the text to
        // empty.
        activity.findViewById(R.id.buttonResetSearch).performClick();
        assertEquals(activity.getResources().getStringArray(R.array.sortMethod)[0], sort.getText().toString());
        assertTrue(((RadioButton) activity.findViewById(R.id.rb_every_where)).isChecked());
        assertEquals("", ((EditText) activity.findViewById(R.id.textSearch)).getText().toString());
    }
}
