/*
 * Hosts two fragments, the torrent list and the search form, in two containers of which only one
 * is visible at a time. The menu, search results, settings results and the back key are all routed
 * into the list fragment. Each new list is built the same way: parameters are set on TorrentView,
 * its query is read back, saved to its history and loaded. The "useLT" flag read at creation is
 * kept so a theme change can be detected when settings return.
 */
package com.calsatix.rutorclient;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The start: the torrent list with the search form over it (hidden until asked for), and a menu
 * of search, favourites, settings and the categories ticked in settings.
 */
public class MainActivity extends AppCompatActivity implements OnSearchItem {
    private TorrentView torrentView;
    private SearchActivity searchActivity;
    private View listContainer;
    private View searchContainer;
    private Boolean useLT;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme has to be set before super.onCreate, as in the other activities.
        SharedPreferences sharedPref = getSharedPreferences("rutcli", Context.MODE_PRIVATE);
        useLT = sharedPref.getBoolean("useLT", false);
        if (useLT) setTheme(R.style.AppThemeLight);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        listContainer = findViewById(R.id.torrent_view_container);
        searchContainer = findViewById(R.id.search_container);

        FragmentManager fm = getSupportFragmentManager();
        // On first start both fragments are created and committed at once, so the fields can be
        // used as soon as onCreate ends. After recreation the fragment manager has already
        // restored them, so they are only looked up; adding them again would put a second copy in
        // each container.
        if (savedInstanceState == null) {
            torrentView = TorrentView.newInstance();
            searchActivity = SearchActivity.newInstance();
            fm.beginTransaction()
                    .add(R.id.torrent_view_container, torrentView)
                    .add(R.id.search_container, searchActivity)
                    .commitNow();
        } else {
            torrentView = (TorrentView) fm.findFragmentById(R.id.torrent_view_container);
            searchActivity = (SearchActivity) fm.findFragmentById(R.id.search_container);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main_menu, menu);
        SharedPreferences sharedPref = getSharedPreferences("rutcli", Context.MODE_PRIVATE);
        List<String> selected = Arrays.asList(sharedPref.getString("select_category", getString(R.string.default_category)).split(";"));
        String[] names = getResources().getStringArray(R.array.category_name);
        // Category items are group 1, their id being the category number.
        for (int i = 0; i < names.length; i++) {
            // The loop index serves as the item id, and in the click handler it becomes the
            // category number sent in the query.
            if (selected.contains(names[i])) menu.add(1, i, Menu.NONE, names[i]);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Category items return true here without reaching super. The form is hidden and the old
        // parameters cleared, so only type, category and the current sort order make up the new
        // query.
        if (item.getGroupId() == 1) {
            showSearch(false);
            torrentView.clearParam();
            torrentView.setParamText("type=browse");
            torrentView.setParamText("category=" + item.getItemId());
            torrentView.setParamText("sort=" + torrentView.getSortMethod());
            String query = torrentView.getQuery();
            torrentView.saveHistory(query);
            torrentView.setTorrentLink(query, true);
            return true;
        }
        int id = item.getItemId();
        if (id == R.id.action_search) {
            showSearch(true);
            searchActivity.reloadHistory();
        } else if (id == R.id.action_favourity) {
            Intent intent = new Intent(this, Favority.class);
            intent.putExtra("cookie", torrentView.getCookieConnection());
            startActivity(intent);
        } else if (id == R.id.action_settings) {
            startActivityForResult(new Intent(this, SettingsActivity.class), 9);
        }
        return super.onOptionsItemSelected(item);
    }

    private void showSearch(boolean show) {
        searchContainer.setVisibility(show ? View.VISIBLE : View.GONE);
        listContainer.setVisibility(show ? View.GONE : View.VISIBLE);
    }

    /**
     * The search form calls this with "name=value" strings. They are added to TorrentView's
     * parameters without clearParam, then the query is saved and loaded the same way as a category
     * pick.
     */
    @Override
    public void setSearch(ArrayList<String> param) {
        showSearch(false);
        for (String p : param) {
            torrentView.setParamText(p);
        }
        String query = torrentView.getQuery();
        torrentView.saveHistory(query);
        torrentView.setTorrentLink(query, true);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a result code of 9 goes any further; any other result leaves the list as it is.
        if (resultCode != 9) return;
        SharedPreferences sharedPref = getSharedPreferences("rutcli", Context.MODE_PRIVATE);
        // A theme is applied only in onCreate, so a changed "useLT" rebuilds the activity. The
        // rest is skipped because the rebuilt instance replaces this one.
        if (sharedPref.getBoolean("useLT", false) != useLT) {
            recreate();
            return;
        }
        torrentView.setRefreshFont();
        // A newly chosen server starts a new session with the top list.
        if (!sharedPref.getString("serverLink", "").equals(sharedPref.getString("old_serverLink", ""))) {
            torrentView.clearCookieConnection();
            torrentView.setTorrentLink("/top", true);
            torrentView.saveHistory("/top");
        }
        // Rebuilds the menu so the category items match the categories now ticked in settings.
        invalidateOptionsMenu();
    }

    @Override
    public void onBackPressed() {
        if (searchContainer.getVisibility() == View.VISIBLE) {
            showSearch(false);
            return;
        }
        ArrayList<String> history = torrentView.getArrayHistoryParam();
        // With one entry or none there is nothing to step back to, so the default back handling
        // runs and the activity finishes.
        if (history.size() <= 1) {
            super.onBackPressed();
            return;
        }
        // Drops the current list and reloads the one before it: [/top, /browse/0/1/0/0] leaves
        // /top to load. "/top" is not handed to setQueryParam; every other entry is.
        history.remove(history.size() - 1);
        String query = history.get(history.size() - 1);
        if (!query.equals("/top")) torrentView.setQueryParam(query);
        torrentView.setTorrentLink(query, true);
    }
}
