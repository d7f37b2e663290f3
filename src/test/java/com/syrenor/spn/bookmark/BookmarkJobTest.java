/*
 * Exercises bookmarks in two ways: directly through BookmarkManager's static calls on the DAO
 * session, and through the screens a user walks. Each screen is built by Robolectric from the
 * intent the previous screen started, and its result is handed back by hand through receiveResult.
 * A bookmark row's version is read as the id of the folder it sits in, with 0 for the top level.
 * The screen tests use MountedStorageApp and start BackendServer and MainActivity through
 * openBookmarks, while the class default is a plain Application. tearDown resets the DAO provider
 * so rows do not carry into the next test.
 */
package com.syrenor.spn.bookmark;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.calmeto.main.myfile.MountedStorageApp;
import com.download.turbo.start.LoadingActivityStartTest;
import com.syrenor.dao.DaoProvider;
import com.syrenor.dao.gen.BookmarkDao;
import com.syrenor.dao.gen.DaoSession;
import com.syrenor.dao.gen.FavoriteItem;
import com.syrenor.process.AppContextHolder;
import com.syrenor.process.MainActivity;
import com.syrenor.spn.home.HomePageJobsTest;

import free.speedvpn.video.downloader.R;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import stubs.backend.BackendServer;

/**
 * A page is bookmarked, found, and removed again through BookmarkManager (the home menu's calls);
 * on the bookmarks screen (the menu's "Bookmark" cell) one is chosen and moved into a new folder,
 * edited, searched for and deleted.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class BookmarkJobTest {

    /**
     * The test's application; which class it is depends on the Config of the running test.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private BackendServer server;
    private ActivityController<MainActivity> main;

    @Before
    public void setUp() {
        // Points the context holder at this test's application before any BookmarkManager call
        // takes app.
        AppContextHolder.init(app);
    }

    @After
    public void tearDown() {
        // Only the screen tests set main and server, so both are null-checked; the DAO reset runs
        // for every test.
        if (main != null) main.pause().stop().destroy();
        if (server != null) server.stop();
        DaoProvider.instance.reset();
    }

    @Test
    public void bookmarkIsAddedFoundAndRemoved() throws Exception {
        DaoSession session = DaoProvider.instance.getDaoSession();
        final List<Boolean> added = new CopyOnWriteArrayList<>();
        // The callback reports whether the add succeeded and may arrive later, so the loop below
        // idles the main looper for up to 1500 rounds of 20 ms until it has.
        BookmarkManager.addBookmark(session, app, "https://a.example/", "A", (c, url, ok) -> added.add(ok));
        for (int i = 0; i < 1500 && added.isEmpty(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(added.get(0));
        FavoriteItem row = session.getBookmarkDao().queryBuilder().unique();
        assertEquals("A", row.getTitle());
        // Version 0 is the top level, the same value the folder tests read as a bookmark's parent
        // folder.
        assertEquals(0L, row.getVersion());

        final List<Boolean> exists = new CopyOnWriteArrayList<>();
        BookmarkManager.checkExists(session, app, "https://a.example/", (c, url, ok) -> exists.add(ok));
        // Read at once with no wait, so this test needs checkExists to call back before it
        // returns.
        assertTrue(exists.get(0));
        // removeByUrl returns the number of rows removed: 1 here, and 0 when the same URL is
        // removed a second time below.
        assertEquals(1, BookmarkManager.removeByUrl(session, "https://a.example/"));
        BookmarkManager.checkExists(session, app, "https://a.example/", (c, url, ok) -> exists.add(ok));
        assertFalse(exists.get(1));
        assertEquals(0, BookmarkManager.removeByUrl(session, "https://a.example/"));
    }

    @Test
    @Config(application = MountedStorageApp.class)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void chosenBookmarkIsMovedIntoAFolderMadeOnTheMoveScreen() throws Exception {
        FavoriteActivity favorites = openBookmarks();
        choose(favorites, "A");
        // A long press chooses the row and shows the top bar of actions for chosen bookmarks.
        assertEquals(View.VISIBLE, favorites.findViewById(R.id.top_root_layout).getVisibility());
        LoadingActivityStartTest.screenshot(favorites.getWindow().getDecorView(), "bookmarks_chosen");

        favorites.findViewById(R.id.top_move).performClick();
        // Robolectric neither opens the next screen nor returns results between activities built
        // separately. Each hop therefore takes the started intent and later hands the result code
        // back with receiveResult.
        Intent moving = shadowOf(favorites).getNextStartedActivity();
        BookmarkMoveActivity move = Robolectric.buildActivity(BookmarkMoveActivity.class, moving).setup().get();
        move.findViewById(R.id.item_create_new_folder).performClick();
        Intent naming = shadowOf(move).getNextStartedActivity();
        BookmarkFolderActivity folder = Robolectric.buildActivity(BookmarkFolderActivity.class, naming).setup().get();
        ((EditText) folder.findViewById(R.id.fav_folder_name)).setText("News");
        folder.findViewById(R.id.title_layout_confirm_icon_bg).performClick();
        // Delivers the folder screen's result code to the move screen, whose folder list then has
        // to show the new folder.
        shadowOf(move).receiveResult(naming, shadowOf(folder).getResultCode(), null);
        ListView folders = move.findViewById(R.id.favorites_folder_listview);
        // The top level and the new folder.
        waitUntil(() -> folders.getCount() == 2);
        LoadingActivityStartTest.screenshot(move.getWindow().getDecorView(), "bookmark_move");
        // Position 1 is the new folder and position 0 the top level; 1 is also passed as the row
        // id the listener receives.
        folders.performItemClick(folders.getChildAt(1), 1, 1);
        shadowOf(favorites).receiveResult(moving, shadowOf(move).getResultCode(), null);

        FavoriteItem a = byUrl("https://a.example/");
        // The bookmark's version now holds the new folder's id, so looking it up by that value
        // finds the folder named News.
        assertEquals("News", BookmarkManager.findVisibleById(DaoProvider.instance.getDaoSession(), a.getVersion()).getTitle());
        // Once the move result has arrived, the top bar of actions is hidden again.
        assertEquals(View.GONE, favorites.findViewById(R.id.top_root_layout).getVisibility());
    }

    @Test
    @Config(application = MountedStorageApp.class)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void chosenBookmarkIsEditedFoundBySearchAndDeleted() throws Exception {
        FavoriteActivity favorites = openBookmarks();
        choose(favorites, "B");
        favorites.findViewById(R.id.top_edit).performClick();
        BookmarkEditorActivity editor = Robolectric.buildActivity(BookmarkEditorActivity.class,
                shadowOf(favorites).getNextStartedActivity()).setup().get();
        ((EditText) editor.findViewById(R.id.add_fav_title)).setText("Weather");
        // Saving writes to the database at once, so the title is read back without a wait.
        editor.findViewById(R.id.title_layout_confirm_icon_more_bg).performClick();
        assertEquals("Weather", byUrl("https://b.example/").getTitle());
        favorites.findViewById(R.id.top_back).performClick();

        favorites.findViewById(R.id.search).performClick();
        ((EditText) favorites.findViewById(R.id.search_text)).setText("weath");
        ListView list = favorites.findViewById(R.id.favorite_listView);
        waitUntil(() -> list.getCount() == 1);
        LoadingActivityStartTest.screenshot(favorites.getWindow().getDecorView(), "bookmarks_search");
        choose(favorites, "Weather");
        favorites.findViewById(R.id.top_delete).performClick();
        final List<Boolean> exists = new CopyOnWriteArrayList<>();
        // Each poll calls checkExists again and appends one more result, so only the newest entry
        // tells whether the deleted bookmark still exists.
        waitUntil(() -> {
            BookmarkManager.checkExists(DaoProvider.instance.getDaoSession(), app, "https://b.example/", (c, url, ok) -> exists.add(ok));
            return !exists.isEmpty() && !exists.get(exists.size() - 1);
        });
    }

    @Test
    @Config(application = MountedStorageApp.class)
    public void choosingTheTopLevelAfterAFolderSavesTheBookmarkThere() throws Exception {
        DaoSession session = DaoProvider.instance.getDaoSession();
        FavoriteItem news = new FavoriteItem();
        // createFolder returns 1 for the one folder it saved and fills in the passed item, whose
        // sync time is used below as the key the folder picker returns.
        assertEquals(1, BookmarkManager.createFolder(session, news, "News", 0L));
        final List<Boolean> added = new CopyOnWriteArrayList<>();
        BookmarkManager.addBookmark(session, app, "https://a.example/", "A", (c, url, ok) -> added.add(ok));
        waitUntil(() -> !added.isEmpty());
        Intent edit = new Intent(app, BookmarkEditorActivity.class).putExtra("record_id", byUrl("https://a.example/").getId());
        BookmarkEditorActivity editor = Robolectric.buildActivity(BookmarkEditorActivity.class, edit).setup().get();

        editor.findViewById(R.id.fav_location).performClick();
        // The News folder is handed back as the first choice, as if the folder picker had returned
        // it.
        shadowOf(editor).receiveResult(shadowOf(editor).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().putExtra("result_key", news.getSyncTime()));
        // Then the top level ("0") is chosen instead.
        editor.findViewById(R.id.fav_location).performClick();
        shadowOf(editor).receiveResult(shadowOf(editor).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().putExtra("result_key", 0L));
        editor.findViewById(R.id.title_layout_confirm_icon_more_bg).performClick();

        // Only the last choice counts: picking the top level (0) after a folder still saves the
        // bookmark at 0.
        assertEquals(0L, byUrl("https://a.example/").getVersion());
    }

    /** Bookmarks two pages, starts the app from the launcher and opens the menu's "Bookmark" screen. */
    private FavoriteActivity openBookmarks() throws Exception {
        // The two adds run one after the other: each waits for its own callback, so the count
        // reaches 1 after A and 2 after B, and A is stored before B.
        final List<Boolean> added = new CopyOnWriteArrayList<>();
        for (String site : new String[]{"A", "B"}) {
            BookmarkManager.addBookmark(DaoProvider.instance.getDaoSession(), app, "https://" + site.toLowerCase() + ".example/", site,
                    (c, url, ok) -> added.add(ok));
            waitUntil(() -> added.size() == (site.equals("A") ? 1 : 2));
        }
        // The backend and app start only after both rows exist, so the bookmarks screen opened
        // from the home menu's Bookmark cell has two rows to list.
        server = BackendServer.start();
        main = HomePageJobsTest.launch(server);
        FavoriteActivity favorites = HomePageJobsTest.openFromMenu(main.get(), R.id.ll_book_mark, FavoriteActivity.class).get();
        ListView list = favorites.findViewById(R.id.favorite_listView);
        waitUntil(() -> list.getCount() == 2);
        return favorites;
    }

    /** Long-presses the row of the bookmark with this title, as a user chooses it. */
    private static void choose(FavoriteActivity favorites, String title) {
        ListView list = favorites.findViewById(R.id.favorite_listView);
        for (int i = 0; i < list.getCount(); i++) {
            // Rows are matched on the adapter item's title. The child view at i is that row's view
            // only while the list starts at its first row, as these short lists do.
            if (title.equals(((FavoriteItem) list.getItemAtPosition(i)).getTitle())) {
                // Calls the long-click listener directly with the row's view, position and id, the
                // values a real long press passes.
                list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(i), i, i);
                return;
            }
        }
        // Fails the test when no row in the list has the title.
        throw new AssertionError("no row " + title);
    }

    private static FavoriteItem byUrl(String url) {
        // unique() expects at most one bookmark per URL, which these tests keep by adding each URL
        // only once.
        return DaoProvider.instance.getDaoSession().getBookmarkDao().queryBuilder()
                .where(BookmarkDao.Properties.INSTANCE.getUrl().eq(url)).unique();
    }

    private static void waitUntil(Callable<Boolean> condition) throws Exception {
        // Up to 1500 rounds of idling the main looper and sleeping 20 ms, then a final assert so
        // that a timeout fails the test.
        for (int i = 0; i < 1500 && !condition.call(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(condition.call());
    }
}
