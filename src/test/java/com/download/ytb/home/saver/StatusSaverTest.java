/*
 * Tests the status saver screens under Robolectric. The first test writes a small image file into
 * the statuses folder under the storage root and opens the list screen through its own start
 * helper. It then saves the row with the grid's download button and opens the detail pager from
 * the thumbnail, where the share button must raise a chooser. The second test calls the manager's
 * refreshAsync twice to show that a later refresh does not change a list already handed to a
 * caller. Both tests poll with waitUntil, and layout gives the window a fixed size so RecyclerView
 * rows exist before their holders are looked up.
 */
package com.download.ytb.home.saver;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.calmeto.main.myfile.MountedStorageApp;
import com.common.unit.StorageUtils;
import com.download.turbo.start.LoadingActivityStartTest;
import com.download.ytb.home.saver.manager.StatusSaverManager;
import com.syrenor.spn.music.VideoBean;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import free.speedvpn.video.downloader.R;

/** A WhatsApp status is listed, saved into the download folder, and shared from the detail pager. */
@RunWith(RobolectricTestRunner.class)
@Config(application = MountedStorageApp.class)
public class StatusSaverTest {

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void statusIsListedSavedAndSharedFromTheDetailPage() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Both storage permissions are granted on the shadow application before any screen starts,
        // so permission checks in the saver pass.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        File statuses = new File(StorageUtils.getStorageRoot(app) + "/WhatsApp/Media/.Statuses");
        // mkdirs returns false for a folder that already exists, so the isDirectory fallback keeps
        // an existing folder from failing the assertion.
        assertTrue(statuses.mkdirs() || statuses.isDirectory());
        // Only the first two of the 1500 bytes are set and the rest stay zero; the save is later
        // checked against this length and then against the whole array.
        byte[] image = new byte[1500];
        image[0] = (byte) 0xFF;
        image[1] = (byte) 0xD8;
        File status = new File(statuses, "friend.jpg");
        try (FileOutputStream out = new FileOutputStream(status)) {
            out.write(image);
        }

        // start only fires the intent; Robolectric does not launch it, so the intent is taken from
        // the shadow application and the activity is built from it by hand.
        StatusSaverActivity.start(app, "test", "open");
        Intent intent = shadowOf(app).getNextStartedActivity();
        StatusSaverActivity list = Robolectric.buildActivity(StatusSaverActivity.class, intent).setup().get();
        RecyclerView grid = list.findViewById(R.id.saver_rcy);
        // The grid fills only after looper turns; one row is expected for the single file written
        // above.
        waitUntil(() -> grid.getAdapter().getItemCount() == 1);
        assertEquals(View.VISIBLE, list.findViewById(R.id.saver_status_list_layout).getVisibility());
        LoadingActivityStartTest.screenshot(list.getWindow().getDecorView(), "status_saver_list");

        // Save: the grid's download button copies the status into the download folder.
        layout(grid);
        // findViewHolderForAdapterPosition returns null until a layout pass has placed the row,
        // which is why layout(grid) runs first.
        View row = grid.findViewHolderForAdapterPosition(0).itemView;
        row.findViewById(R.id.saver_item_download_img).performClick();
        // saveDir is joined to the file name with no separator, so this path relies on saveDir
        // ending in one.
        File saved = new File(StatusSaverActivity.saveDir + "friend.jpg");
        // Waiting for the full length before reading means the byte comparison never sees a partly
        // written copy.
        waitUntil(() -> saved.length() == image.length);
        assertArrayEquals(image, Files.readAllBytes(saved.toPath()));
        // After the save, the manager's first item carries the selected flag; the wait gives that
        // update time to arrive.
        waitUntil(() -> ((VideoBean) StatusSaverManager.getInstance().getItems().get(0)).isSelected());

        // Detail: the thumbnail opens the pager at that status; its share button offers the file.
        row.findViewById(R.id.saver_item_img).performClick();
        Intent detailIntent = shadowOf(app).getNextStartedActivity();
        // The default of -1 makes a missing init_position extra fail the check instead of passing
        // as page 0.
        assertEquals(0, detailIntent.getIntExtra("init_position", -1));
        StatusSaverDetailActivity detail = Robolectric.buildActivity(StatusSaverDetailActivity.class, detailIntent).setup().get();
        // Half a second of looper time lets the pager bind its first page before it is laid out
        // and captured.
        idle(500);
        RecyclerView page = detail.findViewById(R.id.status_saver_rcy);
        LoadingActivityStartTest.screenshot(detail.getWindow().getDecorView(), "status_saver_detail");
        layout(page);
        page.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.iv_share).performClick();
        // The share click starts a chooser that wraps an ACTION_SEND of type image/jpeg. Only the
        // presence of its stream extra is checked, not the URI itself.
        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/jpeg", send.getType());
        assertNotNull(send.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void aRefreshLeavesTheListHandedOutBeforeItAsItWas() throws Exception {
        // This is the same statuses folder as in the first test; the isDirectory fallback again
        // tolerates a folder that already exists.
        File statuses = new File(StorageUtils.getStorageRoot(RuntimeEnvironment.getApplication()) + "/WhatsApp/Media/.Statuses");
        assertTrue(statuses.mkdirs() || statuses.isDirectory());
        assertTrue(new File(statuses, "a.jpg").createNewFile());
        AtomicReference<List<VideoBean>> shown = new AtomicReference<>();
        // refreshAsync hands its result list to the callback, and shown keeps a reference to the
        // list from this first refresh.
        StatusSaverManager.getInstance().refreshAsync(shown::set);
        waitUntil(() -> shown.get() != null);
        // count is taken from the first list now, so the later check compares against its size at
        // the moment it was handed out.
        int count = shown.get().size();

        // A status arrives while the list is on screen; the background refresh must not change that list.
        assertTrue(new File(statuses, "b.jpg").createNewFile());
        AtomicReference<List<VideoBean>> next = new AtomicReference<>();
        StatusSaverManager.getInstance().refreshAsync(next::set);
        waitUntil(() -> next.get() != null);
        // The first list must still hold count entries, while the manager's current items grow by
        // one for b.jpg.
        assertEquals(count, shown.get().size());
        assertEquals(count + 1, StatusSaverManager.getInstance().getItems().size());
    }

    /**
     * Measures and lays out the whole window at an exact 320 by 470 size, so RecyclerView children
     * are created and given bounds.
     */
    private static void layout(View view) {
        View root = view.getRootView();
        root.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(470, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 320, 470);
    }

    /**
     * Moves the paused main looper's clock forward by the given time and runs every task that
     * falls due within it.
     */
    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * Polls for up to 30 seconds of wall time. Each round runs 20 ms of looper time and sleeps 10
     * ms so other threads can progress. The final assert fails the test if the condition is still
     * false when time runs out.
     */
    private static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            idle(20);
            Thread.sleep(10);
        }
        assertTrue(condition.getAsBoolean());
    }
}
