/*
 * Covers the torrent detail screen ViewTorrentLink end to end under Robolectric, with TestSite
 * serving the pages. Most tests open MainActivity, tap a row of the top list and start
 * ViewTorrentLink with the intent MainActivity produced. After waiting for the page they check one
 * of its four tabs: description, gallery, comments or similar torrents. Helpers share state
 * through fields: topList sets main, and tests assign view before tab, clickPlay, star or
 * clickStar use it. The "rutcli" preferences pick the torrent app and hold favourites.
 */
package com.calsatix.rutorclient;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.*;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.*;

import androidx.appcompat.view.menu.ActionMenuItemView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.google.gson.Gson;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class ViewTorrentLinkTest {
    /**
     * Prefix of row 1's magnet href from TestSite.row; the torrent page itself links "NEW1", so
     * matching this shows the screen uses the link from the list row.
     */
    private static final String MAGNET = "magnet:?xt=urn:btih:HASH1&";
    /**
     * Registered as a magnet handler only by installTorrentApp.
     */
    private static final ComponentName TORRENT_APP = new ComponentName("org.torrent", "org.torrent.Main");
    @Rule
    public final TestSite site = new TestSite();
    private Context app;
    private MainActivity main;
    private ViewTorrentLink view;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Runs after the rule has started the server, so its port is known.
        site.choose(app);
    }

    private RecyclerView topList() {
        // Each call builds a new MainActivity and replaces main, so started intents are read from
        // this instance.
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView list = main.findViewById(R.id.recViewTorrentList);
        // Waits for the seven entries of /top, then lays out so rows have holders; position 1 is
        // the Top One row and position 2 Top Two.
        TestSite.waitFor(() -> list.getAdapter().getItemCount() == 7);
        list.measure(0, 0);
        list.layout(0, 0, 320, 2000);
        return list;
    }

    private Intent tapTopOne() {
        topList().findViewHolderForAdapterPosition(1).itemView.performClick();
        return shadowOf(main).getNextStartedActivity();
    }

    /** Starts the screen; as on a device its page arrives after the first frames, which build the menu. */
    private ViewTorrentLink open(Intent intent) {
        ViewTorrentLink activity = Robolectric.buildActivity(ViewTorrentLink.class, intent).setup().get();
        // Lets the first frames build the menu before the page arrives, which TestSite delays by
        // 300 ms.
        idle();
        ViewPager pager = activity.findViewById(R.id.viewpager);
        // The pager gets its adapter once the page is loaded and parsed.
        TestSite.waitFor(() -> pager.getAdapter() != null);
        return activity;
    }

    private Fragment tab(int i) {
        ViewPager pager = view.findViewById(R.id.viewpager);
        // Selecting the tab and idling gives its fragment a view before getItem returns it.
        pager.setCurrentItem(i);
        idle();
        return ((infoPageFragment) pager.getAdapter()).getItem(i);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); // frames (layout) run too
    }

    private static void assertLink(String path, String link) {
        // The link must come back as the site URL, unwrapped from the proxy form; the message
        // shows the actual link on failure.
        assertTrue(link, link.startsWith("http://rutor.info" + path));
    }

    private static String text(View page, int id) {
        return ((TextView) page.findViewById(id)).getText().toString();
    }

    @Test
    public void tappingATorrentRowLoadsItsPageIntoFourTabs() {
        Intent intent = tapTopOne();
        assertEquals(ViewTorrentLink.class.getName(), intent.getComponent().getClassName());
        view = open(intent);
        assertEquals("/torrent/1/t1", site.lastPath());
        // The cookie the /top request received is sent back with the page request.
        assertEquals("s=session1", site.cookies.get(site.cookies.size() - 1));
        assertEquals("Top One", view.getTitle().toString());
        TabLayout tabs = view.findViewById(R.id.sliding_tabs);
        String titles = "";
        for (int i = 0; i < tabs.getTabCount(); i++) titles += tabs.getTabAt(i).getText() + " ";
        // Each title is followed by a space, hence the trailing one.
        assertEquals("Описание Галерея Комментарии Похожие ", titles);
    }

    @Test
    public void enterOnTheHighlightedRowOpensItOnce() {
        View row = topList().findViewHolderForAdapterPosition(1).itemView;
        assertTrue(row.requestFocus());
        row.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_DOWN)); // D-pad moved onto it
        row.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        row.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        TorrentLink opened = (TorrentLink) shadowOf(main).getNextStartedActivity().getSerializableExtra("TorrentLink");
        assertEquals("Top One", opened.getTitle());
        // A second started activity would mean both the key down and the key up opened the row.
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void descriptionTabShowsPosterNamesDetailsRatingAndCopiesTheMagnetLink() {
        view = open(tapTopOne());
        View page = tab(0).getView();
        assertEquals("Фильм 1\nFilm 1", text(page, R.id.textViewMovie));
        String details = text(page, R.id.infoPoster) + " " + text(page, R.id.infoFilm);
        for (String detail : new String[]{"Год выхода 2019", "комедия", "Режиссер Иван Петров", "Размер 2.25 GB"})
            assertTrue(detail, details.contains(detail));
        RatingBar bar = page.findViewById(R.id.ratingBar);
        assertEquals(View.VISIBLE, bar.getVisibility());
        // The page's 7.5 of 10 becomes 3.75 of 5; the 0.06 tolerance covers the bar's step, and
        // the text shows 3.75 rounded to one decimal.
        assertEquals(3.75f, bar.getRating(), 0.06f); // the bar steps by 0.1
        assertEquals("3.8 из 5", text(page, R.id.numRating));

        page.findViewById(R.id.copyButton).performClick();
        ClipData clip = ((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip();
        assertTrue(clip.getItemAt(0).getText().toString().startsWith(MAGNET));
        // The fragment's arguments carry the parsed InfoMovie under "MV"; its poster link has been
        // unwrapped from the proxy form.
        InfoMovie movie = (InfoMovie) tab(0).getArguments().getSerializable("MV");
        assertLink("/img/poster1.png", movie.getLinkPoster()); // what Glide is given
    }

    private Intent clickPlay() {
        tab(0).getView().findViewById(R.id.playButton).performClick();
        return shadowOf(view).getNextStartedActivity();
    }

    private void installTorrentApp() {
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("magnet");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(TORRENT_APP);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(TORRENT_APP, filter);
    }

    private void choosePackage(String packageName) {
        app.getSharedPreferences("rutcli", 0).edit().putString("packageName", packageName).commit();
    }

    @Test
    public void playSharesTheLinkAsTextOffersAChooserOrHandsItToTheChosenApp() {
        view = open(tapTopOne());
        Intent shared = clickPlay(); // no app takes magnet links
        // Without a handler the link goes out as ACTION_SEND text inside a chooser.
        assertEquals(Intent.ACTION_CHOOSER, shared.getAction());
        Intent text = shared.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, text.getAction());
        assertTrue(text.getStringExtra(Intent.EXTRA_TEXT).startsWith(MAGNET));

        installTorrentApp();
        Intent chooser = clickPlay(); // none chosen: "-"
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent viewIntent = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // With a handler but no package chosen, the chooser wraps an ACTION_VIEW of the magnet
        // link.
        assertEquals(Intent.ACTION_VIEW, viewIntent.getAction());
        assertTrue(viewIntent.getDataString().startsWith(MAGNET));

        choosePackage("org.torrent");
        Intent direct = clickPlay();
        // With the package chosen, the intent is addressed to its activity and no chooser is
        // shown.
        assertEquals(TORRENT_APP, direct.getComponent());
        assertTrue(direct.getDataString().startsWith(MAGNET));

        choosePackage("org.removed"); // the chosen app is gone: nothing is sent, an error shows
        // Null means no activity was started.
        assertNull(clickPlay());
        assertEquals("Ошибка отправки ссылки", ShadowToast.getTextOfLatestToast());
    }

    /** The "imageLink" of the page shown. */
    private static String shown(GalleryFragment gallery) {
        idle();
        // The pager marks its current page through the user-visible hint, so that page's argument
        // is the link shown.
        for (Fragment f : gallery.getChildFragmentManager().getFragments())
            if (f.getUserVisibleHint()) return f.getArguments().getString("imageLink");
        return null;
    }

    @Test
    public void galleryPagesThroughTheFullScreenshotsWithinBounds() {
        view = open(tapTopOne());
        GalleryFragment gallery = (GalleryFragment) tab(1);
        View page = gallery.getView();
        LinearLayout thumbs = page.findViewById(R.id.container);
        assertEquals(2, thumbs.getChildCount());
        ViewPager pager = page.findViewById(R.id.view_pager_gallery);
        assertEquals(2, pager.getAdapter().getCount());
        assertLink("/img/full1.png", shown(gallery));

        page.findViewById(R.id.btn_prev).performClick();
        // At page 0, prev leaves the pager where it is.
        assertEquals(0, pager.getCurrentItem());
        page.findViewById(R.id.brn_next).performClick();
        page.findViewById(R.id.brn_next).performClick();
        // Two next clicks from 0 stop at 1, the last of the two screenshots.
        assertEquals(1, pager.getCurrentItem());
        assertLink("/img/full2.png", shown(gallery));

        // Tapping the first thumbnail moves the pager back to its screenshot.
        thumbs.getChildAt(0).findViewById(R.id.img_thumb).performClick();
        assertLink("/img/full1.png", shown(gallery));
    }

    @Test
    public void commentsTabListsAuthorDateAndTextOfEachComment() {
        view = open(tapTopOne());
        ListView comments = tab(2).getView().findViewById(R.id.listViewComments);
        // Torrent 1's page has the single block of two comments.
        assertEquals(2, comments.getAdapter().getCount());
        assertEquals("reader1 18-12-2026 09:00\nОтличный фильм", comments.getAdapter().getItem(0).toString());
        assertEquals("reader2 18-12-2026 11:00\nСпасибо", comments.getAdapter().getItem(1).toString());
    }

    /** The visible comment rows that are shaded, by their positions in the list. */
    private static String shaded(ListView list) {
        String rows = "";
        // A ListView has children only for visible rows, so a row's position is the first visible
        // position plus its child index.
        for (int i = 0; i < list.getChildCount(); i++)
            if (list.getChildAt(i).getBackground() instanceof ColorDrawable
                    && ((ColorDrawable) list.getChildAt(i).getBackground()).getColor() == Color.DKGRAY)
                rows += (list.getFirstVisiblePosition() + i) + " ";
        return rows.trim();
    }

    @Test
    public void theCommentTappedOrReachedByKeyIsShadedInAScrolledList() {
        // Position 2 is Top Two, torrent 2, whose page has 40 comments.
        topList().findViewHolderForAdapterPosition(2).itemView.performClick();
        view = open(shadowOf(main).getNextStartedActivity());
        ListView comments = tab(2).getView().findViewById(R.id.listViewComments);
        assertEquals(40, comments.getAdapter().getCount());
        // Selecting 30 scrolls the list, so child indexes no longer equal positions; first > 0
        // confirms it.
        comments.setSelection(30);
        idle();
        int first = comments.getFirstVisiblePosition();
        assertTrue(first > 0);
        // Child 1 is at position first + 1, passed as both position and id.
        comments.performItemClick(comments.getChildAt(1), first + 1, first + 1);
        // Only that one position may be shaded, so no other visible row keeps the shade.
        assertEquals("" + (first + 1), shaded(comments));

        assertTrue(comments.requestFocus());
        // Down then up of DPAD_DOWN moves the selection past first; the shade must then follow the
        // selection alone.
        for (int action : new int[]{KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP}) {
            comments.dispatchKeyEvent(new KeyEvent(action, KeyEvent.KEYCODE_DPAD_DOWN));
            idle();
        }
        assertTrue(comments.getSelectedItemPosition() > first);
        assertEquals("" + comments.getSelectedItemPosition(), shaded(comments));
    }

    @Test
    public void similarTabListsTheOtherTorrentsAndTappingOneOpensItsPage() {
        view = open(tapTopOne());
        ListView same = tab(3).getView().findViewById(R.id.ListViewSameTorrent);
        assertEquals(2, same.getAdapter().getCount());
        assertTrue(same.getAdapter().getItem(0).toString().contains("Similar Seven"));
        assertTrue(same.getAdapter().getItem(1).toString().contains("Similar Eight"));

        // Tapping the first similar row starts another ViewTorrentLink, which loads torrent 7.
        same.performItemClick(same.getChildAt(0), 0, same.getItemIdAtPosition(0));
        ViewTorrentLink seven = open(shadowOf(view).getNextStartedActivity());
        assertEquals("/torrent/7/t7", site.lastPath());
        assertEquals("Similar Seven", seven.getTitle().toString());
    }

    private int star() {
        // The shadow drawable reports the drawable resource the star icon was made from.
        return shadowOf(((ActionMenuItemView) view.findViewById(R.id.action_favorities)).getItemData().getIcon()).getCreatedFromResId();
    }

    private void clickStar() {
        view.findViewById(R.id.action_favorities).performClick();
        idle();
    }

    private String favourites() {
        String links = "";
        String json = app.getSharedPreferences("rutcli", 0).getString("strFavouritites", "");
        // Favourites are stored as a JSON array of TorrentLink; joining their infoLink values
        // shows both order and membership.
        for (TorrentLink t : new Gson().fromJson(json, TorrentLink[].class)) links += t.getInfoLink() + " ";
        return links.trim();
    }

    @Test
    public void favouriteStarAddsOrRemovesTheTorrentAndShowsWhetherItIsStored() {
        // Seeds one other favourite, so the test shows the new one appended after it and that
        // removing leaves it in place.
        app.getSharedPreferences("rutcli", 0).edit()
                .putString("strFavouritites", "[{\"infoLink\":\"/torrent/2/t2\",\"title\":\"Top Two\"}]").commit();
        Intent intent = tapTopOne();
        view = open(intent);
        assertEquals(R.drawable.star_unchecked, star());
        clickStar();
        assertEquals(R.drawable.star_checked, star());
        assertEquals("/torrent/2/t2 /torrent/1/t1", favourites());

        // A new activity from the same intent reads the stored list to set the star.
        view = open(intent); // opened again: the star shows it is stored
        assertEquals(R.drawable.star_checked, star());
        clickStar();
        assertEquals(R.drawable.star_unchecked, star());
        // Removing drops only torrent 1.
        assertEquals("/torrent/2/t2", favourites());
    }
}
