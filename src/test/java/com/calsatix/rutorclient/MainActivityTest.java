package com.calsatix.rutorclient;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private TestSite site;
    private MainActivity activity;
    private RecyclerView list;

    @Before
    public void setUp() throws Exception {
        site = new TestSite();
    }

    @After
    public void tearDown() {
        site.stop();
    }

    private void start() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        list = activity.findViewById(R.id.recViewTorrentList);
    }

    private ArrayList<TorrentLink> rows() {
        return ((TorrentListAdapter) list.getAdapter()).getTorrentLinkArrayList();
    }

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
        assertEquals("11 Дек 26 Top One (11/1) 1.1 GB 3", shown.replace('\u00a0', ' ').trim());
    }

    @Test
    public void withNoServerChosenTheToastAsksForOne() {
        start();
        assertEquals("Выберите сервер для доступа", ShadowToast.getTextOfLatestToast());
        assertTrue(site.paths.isEmpty());
    }
}
