/*
 * Robolectric tests drive the downloads list fragment inside a bare FragmentActivity against a
 * local HTTP server. Most tests start a download through DownloadFileFacade, wait until its
 * database row reaches the wanted status, then tap the row, its action button or its popup menu
 * and check the stored row, the file on disk or the Intent that was started. setUp registers the
 * server paths, points downloads at the shared Download folder, empties the download table and
 * clears FileProvider's root cache before the fragment is attached. The helpers poll for up to 30
 * seconds, advancing the main looper and sleeping so that background download threads can
 * progress.
 */
package com.calmeto.main.myfile.download;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.calmeto.main.details.VideoDetailsActiv;
import com.calmeto.main.myfile.MountedStorageApp;
import com.calmeto.main.view.NewTaskDialog;
import com.download.turbo.start.LoadingActivityStartTest;
import com.syrenor.dao.DaoProvider;
import com.syrenor.dao.gen.DownloadItemData;
import com.syrenor.dao.gen.DownloadItemData.DownloadStatus;
import com.syrenor.spn.download.DownloadFileFacade;
import com.syrenor.spn.download.DownloadTestServer;
import com.syrenor.spn.download.ui.DownloadParam;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import free.speedvpn.video.downloader.R;

/** The downloads list (DownloadFragment) acts on its rows; a new task comes from a link and is shared with its type. */
@RunWith(RobolectricTestRunner.class)
@Config(application = MountedStorageApp.class)
public class DownloadFragmentTest {
    private DownloadTestServer server;
    /**
     * Every path serves these 300,000 bytes, and each saved file is compared with them byte for
     * byte.
     */
    private final byte[] body = DownloadTestServer.bytes(300_000);
    /**
     * Starts at one, and the held request waits on it; the rows test counts it down before
     * resuming, and tearDown counts it down again so that no handler stays blocked.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    private FragmentActivity activity;
    private RecyclerView list;

    @Before
    public void setUp() throws Exception {
        // A new server for each test, stopped in tearDown.
        server = new DownloadTestServer();
        // The first request is held after 1000 bytes until the test lets it go; a resume asks for the rest.
        server.server.createContext("/films/trip.mp4", ex -> {
            try {
                DownloadTestServer.send(ex, 200, "video/mp4", body, 1000, release);
            } catch (IOException paused) {
                // paused from the list
            }
        });
        // Served whole with no hold, so a download of this path goes straight to SucceededStatus.
        server.serve("/films/done.mp4", "video/mp4", body);
        // The only non-video body, used by the open-with test.
        server.serve("/docs/notes.pdf", "application/pdf", body);
        // The download folder on the shared storage that the app's FileProvider serves.
        File folder = new File(Environment.getExternalStorageDirectory(), "Download");
        // The result is ignored, because the folder may already exist from an earlier test in the
        // same process.
        folder.mkdirs();
        DownloadTestServer.useDownloadFolder(folder);
        // The database outlives a test in this process; each test starts from an empty list.
        DaoProvider.instance.getSecondaryDaoSession().getDownloadItemDao().deleteAll();
        // FileProvider keeps the roots of the first Application of the process; this test's are new.
        ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
        activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        DownloadFragment fragment = new DownloadFragment();
        // commitNow attaches the fragment synchronously, so requireView on the next line already
        // has a view.
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        // Captured once; rowView and the screenshot lay this same view out again each time.
        list = fragment.requireView().findViewById(R.id.download_rc);
    }

    @After
    public void tearDown() {
        // Releases a handler that is still holding after 1000 bytes so that stop does not wait on
        // it; counting down a latch already at zero does nothing.
        release.countDown();
        server.stop();
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void rowsPauseResumeAndRename() throws Exception {
        // The held request has sent 1000 bytes and then waits, so the row stays in RunningStatus
        // until it is clicked.
        DownloadItemData running = download("/films/trip.mp4", DownloadStatus.RunningStatus.INSTANCE);

        // Tapping a running row pauses it.
        rowView().performClick();
        // Matched by id, because the pause changes the status of the same row.
        DownloadItemData paused = waitForRow(running, DownloadStatus.PausedStatus.INSTANCE);
        // A paused row is still counted under the Downloading header.
        assertHeader("Downloading (1)");
        // A fixed 320 by 470 size for the screenshot; rowView uses 1080 by 1920 instead.
        list.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(470, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 320, 470);
        LoadingActivityStartTest.screenshot(list, "downloads_paused");

        // Tapping it again resumes it, and it finishes.
        release.countDown();
        rowView().performClick();
        DownloadItemData done = waitForRow(paused, DownloadStatus.SucceededStatus.INSTANCE);
        // The path is kept before renaming, so the test can later check that the old file is gone.
        File file = new File(done.getFileAbsName());
        assertArrayEquals(body, Files.readAllBytes(file.toPath()));
        assertHeader("Downloaded (1)");

        // Rename from the finished row's menu: the file and its row take the new name.
        pickFromMenu(R.id.rename);
        // The rename dialog is the newest dialog shown after the menu pick.
        Dialog rename = ShadowDialog.getLatestDialog();
        ((EditText) rename.findViewById(R.id.rename_edit_filed)).setText("holiday");
        rename.findViewById(R.id.rename_save).performClick();
        // Only "holiday" was typed, so the expected title shows the .mp4 extension being added
        // back.
        DownloadItemData renamed = DownloadTestServer.waitForRow(r -> "holiday.mp4".equals(r.getTitle()));
        // The same id shows that the existing row was updated and no new row was added.
        assertEquals(done.getId(), renamed.getId());
        assertTrue(new File(renamed.getParentFolder(), "holiday.mp4").isFile());
        assertFalse(file.exists());
    }

    @Test
    public void aFinishedVideoPlaysSharesAndGoesPrivate() throws Exception {
        DownloadItemData done = download("/films/done.mp4", DownloadStatus.SucceededStatus.INSTANCE);
        // The shadow retriever answers only for paths registered like this, so rotation and a size
        // of 1280 by 720 are set for the file before the tap.
        ShadowMediaMetadataRetriever.addMetadata(done.getFileAbsName(), MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION, "0");
        ShadowMediaMetadataRetriever.addMetadata(done.getFileAbsName(), MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "1280");
        ShadowMediaMetadataRetriever.addMetadata(done.getFileAbsName(), MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "720");

        // A tap plays it in the app's player.
        rowView().performClick();
        Intent play = nextStarted();
        assertEquals(VideoDetailsActiv.class.getName(), play.getComponent().getClassName());
        // The player receives the absolute file path as a plain string extra.
        assertEquals(done.getFileAbsName(), play.getStringExtra("uri_video"));

        // Its share button sends the file.
        rowView().findViewById(R.id.download_action).performClick();
        Intent share = nextStarted();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // Only the presence of the stream extra is checked, not its URI.
        assertNotNull(share.getParcelableExtra(Intent.EXTRA_STREAM));

        // "To private" moves the file into the hidden folder and the row out of the list.
        File file = new File(done.getFileAbsName());
        pickFromMenu(R.id.add_to_private);
        // The row keeps its id while moving, so it is matched by id together with its private
        // flag.
        DownloadItemData hidden = DownloadTestServer.waitForRow(r -> r.getId().equals(done.getId()) && r.privateStatus());
        assertTrue(hidden.getParentFolder().endsWith(".private"));
        assertArrayEquals(body, Files.readAllBytes(new File(hidden.getFileAbsName()).toPath()));
        assertFalse(file.exists());
    }

    @Test
    public void deleteRemovesTheRowAndTheFile() throws Exception {
        DownloadItemData done = download("/films/done.mp4", DownloadStatus.SucceededStatus.INSTANCE);
        pickFromMenu(R.id.delete_file);
        // The confirm button in the delete dialog; the row disappears later, so the loop below
        // polls for it.
        ShadowDialog.getLatestDialog().findViewById(R.id.delete_file_confirm).performClick();
        // Polls for up to 30 seconds while the row is still in the table.
        for (long end = System.currentTimeMillis() + 30000; System.currentTimeMillis() < end
                && stored(done); ) {
            idle();
        }
        assertFalse(stored(done));
        // The row object keeps its old path, so this checks that the file itself was removed.
        assertFalse(new File(done.getFileAbsName()).exists());
    }

    @Test
    public void aFileThatIsNoMediaOpensWithAnotherApp() throws Exception {
        // The device's table of MIME types.
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("pdf", "application/pdf");
        // The MIME mapping is registered above, before the menu pick needs it.
        DownloadItemData done = download("/docs/notes.pdf", DownloadStatus.SucceededStatus.INSTANCE);
        pickFromMenu(R.id.open_with);
        Intent view = nextStarted();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("application/pdf", view.getType());
        // A content scheme means the file is handed out through FileProvider, whose roots setUp
        // reset.
        assertEquals("content", view.getData().getScheme());
        // The title is used as the failure message, and the URI path must end with it.
        assertTrue(done.getTitle(), view.getData().getPath().endsWith(done.getTitle()));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aNewTaskFromALinkDownloadsIntoTheList() throws Exception {
        NewTaskDialog dialog = new NewTaskDialog();
        // The link is set directly on the dialog rather than typed into it.
        dialog.setUrl(server.base + "/films/done.mp4");
        dialog.show(activity.getSupportFragmentManager(), "fab");
        // Lets the dialog appear before its window is captured.
        idle();
        LoadingActivityStartTest.screenshot(dialog.requireDialog().getWindow().getDecorView(), "new_task");
        dialog.requireView().findViewById(R.id.new_task_download).performClick();
        // Any succeeded row matches, since setUp emptied the table and this is the only download.
        DownloadItemData done = DownloadTestServer.waitForRow(r -> r.getStatus() == DownloadStatus.SucceededStatus.INSTANCE);
        assertEquals(server.base + "/films/done.mp4", done.getUrl());
        assertArrayEquals(body, Files.readAllBytes(new File(done.getFileAbsName()).toPath()));

        // Its share button sends the file with its type (the device's table of MIME types).
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("mp4", "video/mp4");
        rowView().findViewById(R.id.download_action).performClick();
        // nextStarted unwraps a chooser, so this is the type of the inner send intent.
        assertEquals("video/mp4", nextStarted().getType());
    }

    @Test
    public void renameKeepsTheDotsOfTheTypedName() throws Exception {
        DownloadItemData done = download("/films/done.mp4", DownloadStatus.SucceededStatus.INSTANCE);
        pickFromMenu(R.id.rename);
        Dialog rename = ShadowDialog.getLatestDialog();
        ((EditText) rename.findViewById(R.id.rename_edit_filed)).setText("trip.day2");
        rename.findViewById(R.id.rename_save).performClick();
        // "trip.day2" keeps its dot and gains ".mp4", so the typed dot is not read as an
        // extension.
        DownloadItemData renamed = DownloadTestServer.waitForRow(r -> "trip.day2.mp4".equals(r.getTitle()));
        assertEquals(done.getId(), renamed.getId());
    }

    /**
     * Uses the URL's last path segment as the file name and the MIME type from the suffix (.pdf
     * gives application/pdf, anything else video/mp4), then waits for a row with this URL and
     * status and returns it.
     */
    private DownloadItemData download(String path, DownloadStatus status) throws InterruptedException {
        String url = server.base + path;
        DownloadFileFacade.Companion.getInstance().startDownload(new DownloadParam().setUrl(url)
                .setFileName(Uri.parse(url).getLastPathSegment()).setMimeType(path.endsWith(".pdf") ? "application/pdf" : "video/mp4"), 1);
        return DownloadTestServer.waitForRow(r -> url.equals(r.getUrl()) && r.getStatus() == status);
    }

    private static DownloadItemData waitForRow(DownloadItemData row, DownloadStatus status) throws InterruptedException {
        // Matches by id, because the same row changes status over time.
        return DownloadTestServer.waitForRow(r -> r.getId().equals(row.getId()) && r.getStatus() == status);
    }

    private static boolean stored(DownloadItemData row) {
        // Reads the whole download table and scans it by id; true while the row is still stored.
        for (DownloadItemData r : DaoProvider.instance.getSecondaryDaoSession().getDownloadItemDao().queryBuilder().list()) {
            if (r.getId().equals(row.getId())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Opens the row's popup through its edit button, asserts that the item is visible, then calls
     * the popup's click listener directly, as a tap on the item would.
     */
    private void pickFromMenu(int id) {
        rowView().findViewById(R.id.download_edit).performClick();
        idle();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        MenuItem item = menu.getMenu().findItem(id);
        assertTrue(item.isVisible());
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(item);
        // Lets the work posted by the menu handler, such as showing a dialog, run before the
        // caller continues.
        idle();
    }

    /**
     * Polls for up to 30 seconds, checking the activity first and then the application, because a
     * start may go through either context.
     */
    private Intent nextStarted() {
        for (long end = System.currentTimeMillis() + 30000; System.currentTimeMillis() < end; ) {
            idle();
            Intent intent = shadowOf(activity).getNextStartedActivity();
            if (intent == null) {
                intent = shadowOf(activity.getApplication()).getNextStartedActivity();
            }
            if (intent != null) {
                // When a chooser was started, the wrapped intent is returned, so callers check the
                // real action and type.
                return Intent.ACTION_CHOOSER.equals(intent.getAction())
                        ? (Intent) intent.getParcelableExtra(Intent.EXTRA_INTENT) : intent;
            }
        }
        throw new AssertionError("nothing started");
    }

    /** The list's only download row, laid out. */
    private View rowView() {
        // Lays the list out at 1080 by 1920 on each pass so that its children exist after adapter
        // changes.
        for (long end = System.currentTimeMillis() + 30000; System.currentTimeMillis() < end; ) {
            idle();
            list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
            list.layout(0, 0, 1080, 1920);
            for (int i = 0; i < list.getChildCount(); i++) {
                // Header rows have other ids, so the first child with download_root is the
                // download row.
                if (list.getChildAt(i).getId() == R.id.download_root) {
                    return list.getChildAt(i);
                }
            }
        }
        throw new AssertionError("no download row in the list");
    }

    /** The list's section header reads its title with the section's count. */
    private void assertHeader(String expected) {
        // Starting from null makes the loop run at least once.
        String shown = null;
        for (long end = System.currentTimeMillis() + 30000; System.currentTimeMillis() < end && !expected.equals(shown); ) {
            // Called for its idling and layout, and to wait until a row exists; its return value
            // is not needed.
            rowView();
            // findViewById returns the first download_title in the list, which is the section
            // header.
            shown = ((TextView) list.findViewById(R.id.download_title)).getText().toString();
        }
        assertEquals(expected, shown);
    }

    private static void idle() {
        // Advances the simulated main clock by 50 ms, then sleeps 20 ms of real time so that
        // background download threads move on; an interrupt becomes an AssertionError.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        try {
            Thread.sleep(20);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }
}
