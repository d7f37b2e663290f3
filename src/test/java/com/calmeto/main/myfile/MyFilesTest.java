/*
 * Drives My files under Robolectric, with MountedStorageApp as the app and FakeMediaStore
 * registered as the MediaStore provider. Tests write real files into the download folder, list
 * them in the fake index, open MyFileActivity on a tab and act on rows found by their text.
 * openTab, tapFile, clickRow and layout find rows by laying the window out at 320 by 470 and
 * searching it depth first. waitUntil, idle and deliver advance Robolectric's main looper in small
 * steps while real time passes. deliver also hands MusicPlayerService each recorded start intent,
 * as the system would.
 */
package com.calmeto.main.myfile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.calmeto.main.details.VideoDetailsActivTest;
import com.calmeto.main.musicplayer.MusicPlayerActivity;
import com.calmeto.main.myfile.audio.AudioFragment;
import com.calmeto.main.myfile.audio.AudioListAdapter;
import com.calmeto.main.myfile.video.VideoFragment;
import com.download.turbo.start.LoadingActivityStartTest;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.syrenor.process.MainActivity;
import com.syrenor.spn.event.AppPreferences;
import com.syrenor.spn.home.HomePageJobsTest;
import com.syrenor.spn.music.AudioBean;
import com.syrenor.spn.music.service.MusicPlayerService;
import com.syrenor.spn.music.service.MusicPlayerServiceTest;
import com.syrenor.spn.music.service.PlaybackEvent;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import com.syrenor.spn.permission.PermissionExternalStorageActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import free.speedvpn.video.downloader.R;
import stubs.backend.BackendServer;

/**
 * The Videos tab lists the device's videos; multi-select hides one into the private folder and deletes another.
 * A song played from the Music tab leaves the mini player bar over My files, which pauses and closes it;
 * next and previous keep to the tapped list after My files reloads.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = MountedStorageApp.class)
public class MyFilesTest {

    /** The device's media index: one row per video or audio file the test puts in place. */
    public static class FakeMediaStore extends ContentProvider {
        /**
         * Static and public so tests here and in VideoDetailsActivTest can fill it before the
         * provider is queried; index 0 becomes row id 1.
         */
        public static final List<File> videos = new ArrayList<>();
        /**
         * Audio files are kept apart from videos, so a query's URI picks one list or the other.
         */
        public static final List<File> audios = new ArrayList<>();

        @Override
        public boolean onCreate() {
            // Returning true tells the system the provider loaded.
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Video and audio queries get the same columns, and the MIME column reads audio/wav
            // for every row, videos included.
            MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.Video.Media._ID, MediaStore.Video.Media.DATA,
                    MediaStore.Video.Media.DISPLAY_NAME, MediaStore.Video.Media.DURATION,
                    MediaStore.Video.Media.SIZE, MediaStore.Video.Media.DATE_MODIFIED, MediaStore.Audio.Media.MIME_TYPE});
            List<File> files = files(uri);
            for (int i = 0; i < files.size(); i++) {
                File f = files.get(i);
                // Row ids are 1-based to match openFile and delete. files == videos compares
                // identity, which works because files() returns the list object itself. Videos
                // report 5000 ms and audio 60000 ms, and DATE_MODIFIED turns lastModified's
                // milliseconds into seconds.
                cursor.addRow(new Object[]{i + 1, f.getPath(), f.getName(), files == videos ? 5000 : 60000, f.length(),
                        f.lastModified() / 1000, "audio/wav"});
            }
            return cursor;
        }

        private static List<File> files(Uri uri) {
            String path = uri.getPath() == null ? "" : uri.getPath();
            // A URI whose path names neither /video/ nor /audio/ gets a new empty list, so such a
            // query returns no rows.
            return path.contains("/video/") ? videos : path.contains("/audio/") ? audios : new ArrayList<>();
        }

        /** A listed file's content, by its row id. */
        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // Row id n opens list entry n - 1, so a URI on the audio path ending in 2 opens the
            // second audio file. A non-numeric id throws NumberFormatException, and one past the
            // end throws IndexOutOfBoundsException.
            return ParcelFileDescriptor.open(files(uri).get(Integer.parseInt(uri.getLastPathSegment()) - 1),
                    ParcelFileDescriptor.MODE_READ_ONLY);
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            int id = Integer.parseInt(uri.getLastPathSegment());
            // Only videos can be deleted, and only the file on disk goes. The list entry stays, so
            // the other rows keep their ids. An id outside 1..size, or a file that won't delete,
            // gives 0.
            return id >= 1 && id <= videos.size() && videos.get(id - 1).delete() ? 1 : 0;
        }

        @Override
        public String getType(Uri uri) {
            // Every URI is typed video/mp4, audio rows included.
            return "video/mp4";
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Inserts are not stored; null means no row was made.
            return null;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            // Updates change nothing and report 0 rows.
            return 0;
        }
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void videosTabHidesAndDeletesSelectedFiles() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Both storage permissions are granted up front, so the screen lists files instead of
        // asking.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        File dir = new File(AppPreferences.getDefaultDownloadDir());
        // Each file holds 4096 zero bytes, enough to exist with a size.
        File keep = writeFile(new File(dir, "a_hide.mp4"));
        File drop = writeFile(new File(dir, "b_drop.mp4"));
        FakeMediaStore.videos.clear();
        FakeMediaStore.videos.add(keep);
        FakeMediaStore.videos.add(drop);
        // Registers the fake under MediaStore's authority, so the screen's content queries reach
        // it.
        Robolectric.setupContentProvider(FakeMediaStore.class, MediaStore.AUTHORITY);

        Intent intent = new Intent(app, MyFileActivity.class).putExtra("FROM", "test");
        MyFileActivity activity = Robolectric.buildActivity(MyFileActivity.class, intent).setup().get();
        ((ViewPager) activity.findViewById(R.id.view_pager)).setCurrentItem(1);
        // Lets the tab switch, and the fragments it creates, settle on the main looper.
        idle(100);
        MyFileFragment files = (MyFileFragment) activity.getSupportFragmentManager()
                .findFragmentByTag(activity.getString(R.string.tag_my_file_fragment));
        VideoFragment videos = null;
        // Takes the VideoFragment among the Files page's children; if there is none, videos stays
        // null and the next line throws.
        for (Fragment f : files.getChildFragmentManager().getFragments()) {
            if (f instanceof VideoFragment) {
                videos = (VideoFragment) f;
            }
        }
        RecyclerView.Adapter<?> adapter = videos.getVideoAdapter();
        // Two rows, one per listed video.
        waitUntil(() -> adapter.getItemCount() == 2);
        LoadingActivityStartTest.screenshot(activity.getWindow().getDecorView(), "my_files_videos");

        // Hide: select the first video in edit mode and pick "hide" from the toolbar.
        activity.findViewById(R.id.my_file_edit).performClick();
        clickRow(videos.getView(), "a_hide.mp4");
        LoadingActivityStartTest.screenshot(activity.getWindow().getDecorView(), "my_files_videos_edit");
        Toolbar toolbar = activity.findViewById(R.id.my_file_toolbar);
        // The menu item is passed to onMenuItemClick directly, as the toolbar would on a tap.
        files.onMenuItemClick(toolbar.getMenu().findItem(R.id.hide_select));
        // A hidden file is expected under its own name in a .private folder inside the download
        // folder.
        File hidden = new File(new File(dir, ".private"), keep.getName());
        waitUntil(hidden::exists);
        // Hiding moves the file, so the original is gone.
        assertFalse(keep.exists());

        // Delete: select the other video, press delete and confirm the dialog.
        idle(100);
        activity.findViewById(R.id.my_file_edit).performClick();
        clickRow(videos.getView(), "b_drop.mp4");
        activity.findViewById(R.id.my_file_delete_select).performClick();
        // The delete button opens a confirmation dialog, the latest one shown.
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.delete_file_confirm).performClick();
        waitUntil(() -> !drop.exists());
        // The hidden file survives the delete of the other one.
        assertTrue(hidden.exists());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void songPlayedFromTheMusicTabLeavesTheMiniBarOverMyFiles() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        FakeMediaStore.audios.clear();
        // A 10 s silent WAV from the private writer is the only audio the index lists.
        FakeMediaStore.audios.add(writeWav(new File(AppPreferences.getDefaultDownloadDir(), "song.wav")));
        Robolectric.setupContentProvider(FakeMediaStore.class, MediaStore.AUTHORITY);
        BackendServer server = BackendServer.start();
        // The main screen runs against the local backend; try/finally stops both the screen and
        // the server even when an assertion fails.
        ActivityController<MainActivity> main = HomePageJobsTest.launch(server);
        try {
            // The menu's "Download" cell asks for storage (held) and opens My files.
            HomePageJobsTest.openFromMenu(main.get(), R.id.ll_download, PermissionExternalStorageActivity.class);
            // My files is built from the intent the main screen recorded once storage was held.
            ActivityController<MyFileActivity> files = Robolectric.buildActivity(MyFileActivity.class,
                    shadowOf(main.get()).getNextStartedActivity()).setup();
            ((ViewPager) files.get().findViewById(R.id.view_pager)).setCurrentItem(2);
            idle(100);
            AudioFragment music = audioTab(files.get());
            // One row: the song.
            waitUntil(() -> music.getAdapter().getItemCount() == 1);
            // Tapping the row starts the player screen, and My files records that start.
            clickRow(music.getView(), "song.wav");

            // The player screen starts the music service; back on My files the bar shows the song.
            ActivityController<MusicPlayerActivity> player = Robolectric.buildActivity(MusicPlayerActivity.class,
                    shadowOf(files.get()).getNextStartedActivity()).setup();
            // The service is created without a start intent; deliver hands it the commands the
            // screens send.
            ServiceController<MusicPlayerService> service = Robolectric.buildService(MusicPlayerService.class).create();
            deliver(service);
            player.pause().stop().destroy();
            // Pause then resume, as when the user comes back from the player screen.
            files.pause().resume();
            // Delivered again so the commands sent on resume are handled before the bar is read.
            deliver(service);
            TextView name = files.get().findViewById(R.id.tv_music_name);
            assertEquals("song.wav", name.getText().toString());
            LoadingActivityStartTest.screenshot(files.get().getWindow().getDecorView(), "music_mini_bar");
            // The service answers a tap once its player is ready (ExoPlayer reads the clip on its own thread).
            com.calmeto.main.details.VideoDetailsActivTest.waitFor(org.robolectric.util.ReflectionHelpers.getField(service.get(), "player"));

            ImageView state = files.get().findViewById(R.id.iv_play_state);
            // The bar's button turns the state it shows: the service answers with the other one
            // (the player's state may move on by itself afterwards, as Robolectric plays a clip at once).
            boolean showsPlaying = shadowOf(state.getDrawable()).getCreatedFromResId() == R.drawable.svg_icon_pause;
            // The test registers itself so onEvent collects the PlaybackEvents posted while the
            // tap is handled.
            EventBus.getDefault().register(this);
            state.performClick();
            deliver(service);
            // Unregistered before asserting, so later events don't reach the list.
            EventBus.getDefault().unregister(this);
            // The first status after the tap must be the opposite of what the bar showed: PAUSED
            // after the pause icon, PLAYING otherwise.
            assertEquals(showsPlaying ? PlaybackEvent.PlaybackStatus.PAUSED : PlaybackEvent.PlaybackStatus.PLAYING, statuses.get(0));
            files.get().findViewById(R.id.iv_close).performClick();
            deliver(service);
            idle(400);
            // After close and idle, the bar's close button is no longer in My files' view tree.
            assertTrue(files.get().findViewById(R.id.iv_close) == null);
        } finally {
            // Runs whether or not the assertions passed.
            main.pause().stop().destroy();
            server.stop();
        }
    }

    /**
     * A track tapped in My files keeps the list it was tapped in after My files resumes and
     * reloads its rows: next and previous, on the screen and on the notification, move from the
     * track that plays to the one after or before it, and the screen shows the track that plays, in
     * repeat all as in repeat one. (Robolectric plays a track out at once, so in repeat all the player
     * also moves on by itself; the queue follows it, and each button steps from where it is.)
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void nextAndPreviousPlayTheShownTrackAfterMyFilesReloads() throws Exception {
        FakeMediaStore.audios.clear();
        for (String name : new String[]{"a.wav", "b.wav", "c.wav"}) {
            // Three 60 s silent WAVs at 8000 Hz, each with 960000 data bytes.
            FakeMediaStore.audios.add(VideoDetailsActivTest.writeWav(new File(AppPreferences.getDefaultDownloadDir(), name), 8000, 60));
        }
        ActivityController<MyFileActivity> files = openTab(2);
        AudioListAdapter rows = audioTab(files.get()).getAdapter();
        // Three rows.
        waitUntil(() -> rows.getItemCount() == 3);
        List<String> order = new ArrayList<>();
        // Titles are recorded in the adapter's order, which the index checks below rely on.
        rows.getAudioList().forEach(bean -> order.add(bean.getTitle()));
        // Taps the middle one of the three rows.
        Intent play = tapFile(files.get(), order.get(1));
        // My files pauses as the player screen comes over it.
        files.pause();
        ActivityController<MusicPlayerActivity> screen = Robolectric.buildActivity(MusicPlayerActivity.class, play).setup();
        // The player is a static field of MusicPlayerActivity, read by reflection.
        SimpleExoPlayer player = ReflectionHelpers.getStaticField(MusicPlayerActivity.class, "player");
        TextView title = screen.get().findViewById(R.id.music_title);

        // My files comes back and reloads: its adapter holds new rows.
        AudioBean row = rows.getAudioList().get(0);
        files.resume();
        // The first row must be a different object, proving the adapter reloaded.
        waitUntil(() -> rows.getItemCount() == 3 && rows.getAudioList().get(0) != row);

        // Each recorded seek is compared below as a pair: index 0 as the track it left and index 1
        // as the track it went to.
        List<int[]> seeks = MusicPlayerServiceTest.seeksOf(player);
        for (int mode : new int[]{Player.REPEAT_MODE_ALL, Player.REPEAT_MODE_ONE}) {
            // The repeat button is tapped only when the mode differs; the assertion then checks
            // that one tap reached the mode.
            if (player.getRepeatMode() != mode) {
                screen.get().findViewById(R.id.bt_repeat_model).performClick();
            }
            assertEquals(mode, player.getRepeatMode());
            // Screen next, screen previous, notification next (3), notification previous (2).
            for (int action = 0; action < 4; action++) {
                // Previous uses step 2 because adding 2 modulo 3 moves one back. Previous from
                // index 0 lands on (0 + 2) % 3 = 2, the last track, and next from 2 lands on (2 +
                // 1) % 3 = 0.
                int step = action % 2 == 0 ? 1 : 2;
                // Cleared so that seeks.get(0) is the first seek this action caused.
                seeks.clear();
                if (action < 2) {
                    MusicPlayerServiceTest.playFor(600); // the screen takes one tap of a button in 500 ms
                    screen.get().findViewById(step == 1 ? R.id.bt_play_next : R.id.bt_play_previous).performClick();
                } else {
                    // Notification buttons are picked by index: 3 for next, 2 for previous.
                    MusicPlayerServiceTest.notificationButton(step == 1 ? 3 : 2).send();
                }
                waitUntil(() -> !seeks.isEmpty());
                // Only the first seek is checked, since the player may move on by itself
                // afterwards.
                assertEquals((seeks.get(0)[0] + step) % 3, seeks.get(0)[1]);
                // The shown title must be the track at the player's current index, in the recorded
                // order.
                assertEquals(order.get(player.getCurrentWindowIndex()), title.getText().toString());
            }
        }
        LoadingActivityStartTest.screenshot(screen.get().getWindow().getDecorView(), "music_after_my_files_reload");
        screen.pause().stop().destroy();
    }

    @Test
    public void downloadCellAsksForStorageFirstThenOpensMyFiles() throws Exception {
        BackendServer server = BackendServer.start();
        // Starts without storage permission, so the menu cell goes through the permission screen
        // first.
        ActivityController<MainActivity> main = HomePageJobsTest.launch(server);
        try {
            // No storage permission yet: the screen explains why it asks, naming the action.
            PermissionExternalStorageActivity ask = HomePageJobsTest.openFromMenu(main.get(), R.id.ll_download,
                    PermissionExternalStorageActivity.class).get();
            // The explanation is the latest dialog, an appcompat AlertDialog.
            androidx.appcompat.app.AlertDialog dialog = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
            // The message names the action, formatted into the failure string as "visit download
            // files".
            assertEquals(ask.getString(R.string.request_external_storage_failed_toast, "visit download files"),
                    ((TextView) dialog.findViewById(R.id.message)).getText().toString());
            // Agreeing to the explanation makes the screen ask for the permissions.
            dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
            // Runs the posted request so the shadow records which permissions were asked.
            shadowOf(Looper.getMainLooper()).idle();
            String[] asked = shadowOf(ask).getLastRequestedPermission().requestedPermissions;
            // Also granted in the app's shadow, so later permission checks pass.
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked);
            // Delivers the result by hand with request code 1 and two grants, where 0 is
            // PERMISSION_GRANTED.
            ask.onRequestPermissionsResult(1, asked, new int[]{0, 0});
            // With storage held, the screen starts My files.
            assertEquals(MyFileActivity.class.getName(), shadowOf(RuntimeEnvironment.getApplication())
                    .getNextStartedActivity().getComponent().getClassName());
        } finally {
            main.pause().stop().destroy();
            server.stop();
        }
    }

    /**
     * Filled by onEvent only while the test is registered with EventBus. JUnit makes a new
     * instance for each test, so each test starts with an empty list.
     */
    private final List<PlaybackEvent.PlaybackStatus> statuses = new ArrayList<>();

    @Subscribe
    public void onEvent(PlaybackEvent event) {
        // With @Subscribe's default thread mode, events arrive on the thread that posts them.
        statuses.add(event.getStatus());
    }

    @Test
    public void myFilesMadeAgainAfterARotationHoldsOneFilesPage() throws Exception {
        ActivityController<MyFileActivity> files = openTab(0);
        // recreate() destroys and rebuilds the activity as a configuration change does, restoring
        // its fragments.
        files.recreate();
        idle(100);
        int pages = 0;
        // Counts MyFileFragment instances among the top-level fragments after the rebuild.
        for (Fragment f : files.get().getSupportFragmentManager().getFragments()) {
            if (f instanceof MyFileFragment) {
                pages++;
            }
        }
        // More than one would mean the page was added again on top of the restored one.
        assertEquals(1, pages);
    }

    private static AudioFragment audioTab(MyFileActivity activity) {
        // Finds the AudioFragment among the Files page's children; get() throws
        // NoSuchElementException if there is none.
        return (AudioFragment) ((MyFileFragment) activity.getSupportFragmentManager()
                .findFragmentByTag(activity.getString(R.string.tag_my_file_fragment))).getChildFragmentManager().getFragments()
                .stream().filter(f -> f instanceof AudioFragment).findFirst().get();
    }

    /** Hands the service the commands the app sent it, as the system would, and lets it answer. */
    private static void deliver(ServiceController<MusicPlayerService> service) throws InterruptedException {
        // Twenty rounds, about one second of main-looper time in all. Each round delivers every
        // queued command, then runs 50 ms of the main looper and sleeps 10 ms. Commands sent
        // during the last round's idle wait for the next call.
        for (int i = 0; i < 20; i++) {
            Intent command;
            while ((command = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
                // Each recorded intent becomes a start command with start id 1.
                service.withIntent(command).startCommand(0, 1);
            }
            idle(50);
            Thread.sleep(10);
        }
    }

    /**
     * Opens My files on a tab (1 videos, 2 audio) over the files the media index lists, taps the row
     * of the named file and returns the screen the app starts for it.
     */
    public static Intent tapFile(int tab, String name) throws InterruptedException {
        // VideoDetailsActivTest calls this with tab 1.
        return tapFile(openTab(tab).get(), name);
    }

    private static ActivityController<MyFileActivity> openTab(int tab) {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Registers the fake index so the new screen's queries reach it.
        Robolectric.setupContentProvider(FakeMediaStore.class, MediaStore.AUTHORITY);
        ActivityController<MyFileActivity> files = Robolectric.buildActivity(MyFileActivity.class,
                new Intent(app, MyFileActivity.class).putExtra("FROM", "test")).setup();
        ((ViewPager) files.get().findViewById(R.id.view_pager)).setCurrentItem(tab);
        // Lets the tab switch settle before rows are searched.
        idle(100);
        return files;
    }

    private static Intent tapFile(MyFileActivity activity, String name) throws InterruptedException {
        Fragment files = activity.getSupportFragmentManager().findFragmentByTag(activity.getString(R.string.tag_my_file_fragment));
        // A one-slot array, so the lambda can record the page it finds.
        Fragment[] page = new Fragment[1];
        waitUntil(() -> {
            for (Fragment f : files.getChildFragmentManager().getFragments()) {
                RecyclerView list = f.getView() == null ? null : find(f.getView(), RecyclerView.class);
                // The list is laid out before its text is searched, since rows exist only once
                // laid out. When several pages match, the last one wins.
                if (list != null && list.getAdapter() != null && list.getAdapter().getItemCount() > 0 && showsText(layout(list), name)) {
                    page[0] = f;
                }
            }
            return page[0] != null;
        });
        clickRow(page[0], name);
        // Returns the activity intent the tap recorded, or null if nothing was started.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    private static RecyclerView layout(RecyclerView list) {
        View root = list.getRootView();
        // A fixed 320 by 470 window makes the RecyclerView bind only the rows that fit. A row
        // below that height has no view and can't be found.
        root.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(470, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 320, 470);
        return list;
    }

    private static void clickRow(Fragment page, String name) {
        clickRow(page.getView(), name);
    }

    /** Taps the row that shows the file's name (the adapter binds the name into a TextView). */
    private static void clickRow(View page, String name) {
        // Searches only the first RecyclerView found in the page.
        RecyclerView list = layout(find(page, RecyclerView.class));
        // Only rows bound as children are checked.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (showsText(row, name)) {
                row.performClick();
                return;
            }
        }
        // No row on screen shows the name.
        throw new AssertionError("no row for " + name);
    }

    private static boolean showsText(View view, String text) {
        // Matches the whole text exactly, case included: "a.wav" does not match "a.wav (1)".
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return true;
        }
        // Goes depth first through the child views, and the first match ends the search.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (showsText(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    private static <T extends View> T find(View view, Class<T> type) {
        // The view itself is checked before its children, so a match at the root is returned as
        // is.
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        // null when nothing in the tree has the type.
        return null;
    }

    private static File writeFile(File file) throws Exception {
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // 4096 zero bytes: a file with a size but no media in it.
            out.write(new byte[4096]);
        }
        return file;
    }

    /** A 10 s silent 8 kHz mono WAV file. */
    private static File writeWav(File file) throws Exception {
        // 80000 samples at 8000 Hz is 10 s; at 2 bytes each the file is 44 + 160000 = 160044
        // bytes.
        int samples = 80000;
        // WAV fields are little-endian, so the buffer's order is switched from Java's default
        // big-endian.
        java.nio.ByteBuffer wav = java.nio.ByteBuffer.allocate(44 + samples * 2).order(java.nio.ByteOrder.LITTLE_ENDIAN);
        // The RIFF size 36 + 160000 counts everything after the first 8 bytes. Then come PCM
        // format 1, one channel, 8000 Hz, a byte rate of 16000, a 2-byte block and 16 bits per
        // sample.
        wav.put("RIFF".getBytes()).putInt(36 + samples * 2).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1)
                .putShort((short) 1).putInt(8000).putInt(16000).putShort((short) 2).putShort((short) 16)
                .put("data".getBytes()).putInt(samples * 2);
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // allocate leaves the sample bytes at zero, which is silence.
            out.write(wav.array());
        }
        return file;
    }

    private static void idle(long millis) {
        // Advances Robolectric's main-looper clock, running the tasks due in that span without
        // waiting in real time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        // 30 s of wall-clock time, since the awaited work may run off the main thread.
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            // Each round moves the main looper 20 ms and sleeps 10 ms in real time.
            idle(20);
            Thread.sleep(10);
        }
        // Evaluated once more, so a condition that came true at the deadline still passes; a
        // timeout fails without a message.
        assertTrue(condition.getAsBoolean());
    }
}
