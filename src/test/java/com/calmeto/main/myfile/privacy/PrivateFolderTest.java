/*
 * Robolectric tests walk the private folder flow: setting a PIN, binding an email through a local
 * backend stub, checking the PIN, the private list, unhiding a file and changing the PIN. A third
 * test checks the private list's adapter on its own. Before each test a BackendServer starts and
 * its base URL is stored under a Prefs key, and after each test it stops. Each screen is built
 * from the Intent that the previous screen recorded, because Robolectric does not launch
 * activities by itself. PINs are typed by touching computed points on the PasswordKeyBoard, and
 * the waits poll the main looper for up to 30 seconds.
 */
package com.calmeto.main.myfile.privacy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.PopupMenu;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.calmeto.main.myfile.MountedStorageApp;
import com.calmeto.main.myfile.MyFileActivity;
import com.calmeto.main.myfile.MyFileFragment;
import com.calmeto.main.util2.SpeedLogStore;
import com.calmeto.main.view.password.PasswordKeyBoard;
import com.download.turbo.start.LoadingActivityStartTest;
import com.syrenor.dao.gen.DownloadItemData;
import com.syrenor.spn.download.DownloadFileFacade;
import com.syrenor.spn.event.AppPreferences;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import free.speedvpn.video.downloader.R;
import stubs.backend.BackendServer;
import us.zaltemex.common.cache.Prefs;

/**
 * From My files' private folder entry, a PIN is set (twice) and an email bound through the backend, a wrong PIN is refused, the right
 * one opens the private list with the hidden file, unhiding moves it back, and the PIN is changed.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = MountedStorageApp.class)
public class PrivateFolderTest {
    private BackendServer server;

    @Before
    public void startServer() throws Exception {
        server = BackendServer.start();
        // Stored before any screen is built in the test.
        Prefs.putString("v2mate_debug_server_key", server.baseUrl());
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void pinGuardsThePrivateListAndUnhideMovesTheFileBack() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The hidden file is created in the app's default download folder, with 2048 bytes.
        File dir = new File(AppPreferences.getDefaultDownloadDir());
        File file = new File(dir, "secret.mp4");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[2048]);
        }
        // The row object gets only a folder and a title; nothing is written through a DAO here.
        DownloadItemData item = new DownloadItemData();
        item.setParentFolder(dir.getPath());
        item.setTitle(file.getName());
        DownloadFileFacade.Companion.getInstance().moveToPrivate(item);
        // The expected place after hiding: a .private subfolder of the same folder, with the same
        // name.
        File hidden = new File(new File(dir, ".private"), file.getName());
        // The test polls rather than assuming that the move has finished when the call returns.
        waitUntil(hidden::exists);

        // Set: My files' private folder entry asks for the PIN twice, then the email screen binds an
        // address with the backend.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MyFileActivity myFiles = Robolectric.buildActivity(MyFileActivity.class,
                new Intent(app, MyFileActivity.class).putExtra("FROM", "test")).setup().get();
        MyFileFragment files = (MyFileFragment) myFiles.getSupportFragmentManager()
                .findFragmentByTag(myFiles.getString(R.string.tag_my_file_fragment));
        Toolbar filesToolbar = myFiles.findViewById(R.id.my_file_toolbar);
        // The fragment's menu handler is called directly with the toolbar's private_file item.
        files.onMenuItemClick(filesToolbar.getMenu().findItem(R.id.private_file));
        PrivacyPassActivity pass = Robolectric.buildActivity(PrivacyPassActivity.class,
                shadowOf(myFiles).getNextStartedActivity()).setup().get();
        TextView title = pass.findViewById(R.id.pass_title);
        // With no PIN stored yet, the screen shows the set title.
        assertEquals(pass.getString(R.string.privacy_pass_set_title), title.getText().toString());
        LoadingActivityStartTest.screenshot(pass.getWindow().getDecorView(), "private_pin");
        typePin(pass, "1234");
        // After the first entry the title asks for the PIN again.
        assertEquals(pass.getString(R.string.privacy_pass_set_again_title), title.getText().toString());
        typePin(pass, "1234");
        // The matching second entry starts the email screen for a result.
        Intent emailIntent = shadowOf(pass).getNextStartedActivityForResult().intent;
        PrivacyPassEmailActivity email = Robolectric.buildActivity(PrivacyPassEmailActivity.class, emailIntent).setup().get();
        ((EditText) email.findViewById(R.id.pass_email_content)).setText("me@example.org");
        LoadingActivityStartTest.screenshot(email.getWindow().getDecorView(), "private_email");
        email.findViewById(R.id.pass_email_complete).performClick();
        // The email screen finishes only after the bind step completes, so the stored values are
        // checked after this wait.
        waitUntil(email::isFinishing);
        assertEquals("1234", SpeedLogStore.getPassword());
        assertEquals("me@example.org", SpeedLogStore.getEmail());
        // The result is passed back by hand; the PIN screen then opens the private list.
        shadowOf(pass).receiveResult(emailIntent, shadowOf(email).getResultCode(), null);
        assertEquals(PrivacyFileActivity.class.getName(),
                shadowOf(pass).getNextStartedActivity().getComponent().getClassName());

        // Check: a wrong PIN opens nothing, the right one opens the list.
        shadowOf(app).clearNextStartedActivities();
        files.onMenuItemClick(filesToolbar.getMenu().findItem(R.id.private_file));
        PrivacyPassActivity check = Robolectric.buildActivity(PrivacyPassActivity.class,
                shadowOf(myFiles).getNextStartedActivity()).setup().get();
        typePin(check, "9999");
        // Gives a wrong PIN 1.5 s of simulated time, enough for any start or reset, before
        // checking that nothing was opened.
        idle(1500);
        assertNull(shadowOf(check).getNextStartedActivity());
        typePin(check, "1234");
        Intent listIntent = shadowOf(check).getNextStartedActivity();
        assertEquals(PrivacyFileActivity.class.getName(), listIntent.getComponent().getClassName());

        // List and unhide: select the file in edit mode and take it out of the private folder.
        PrivacyFileActivity list = Robolectric.buildActivity(PrivacyFileActivity.class, listIntent).setup().get();
        RecyclerView rcy = list.findViewById(R.id.privacy_file_rcy);
        waitUntil(() -> rowShowing(rcy, file.getName()) != null);
        LoadingActivityStartTest.screenshot(list.getWindow().getDecorView(), "private_list");
        Toolbar toolbar = list.findViewById(R.id.privacy_file_toolbar);
        // Turns the list into edit mode so that each row shows its selection box.
        list.onMenuItemClick(toolbar.getMenu().findItem(R.id.privacy_edit_more));
        LoadingActivityStartTest.screenshot(list.getWindow().getDecorView(), "private_list_edit");
        ((CheckBox) rowShowing(rcy, file.getName()).findViewById(R.id.item_privacy_select)).setChecked(true);
        // With the file selected, this item brings the file back to its old folder, as the checks
        // below show.
        list.onMenuItemClick(toolbar.getMenu().findItem(R.id.privacy_delete_select));
        waitUntil(file::exists);
        assertFalse(hidden.exists());
        // The row leaves the list once the file has moved out.
        waitUntil(() -> rowShowing(rcy, file.getName()) == null);

        // Change (from the list's menu): old PIN, then the new one twice; the backend confirms it.
        list.onMenuItemClick(toolbar.getMenu().findItem(R.id.privacy_change));
        PrivacyPassActivity change = Robolectric.buildActivity(PrivacyPassActivity.class,
                shadowOf(list).getNextStartedActivity()).setup().get();
        // The old PIN first, then the new PIN twice.
        typePin(change, "1234");
        typePin(change, "5678");
        typePin(change, "5678");
        waitUntil(change::isFinishing);
        assertEquals("5678", SpeedLogStore.getPassword());
        // Changing the PIN leaves the bound email as it was.
        assertEquals("me@example.org", SpeedLogStore.getEmail());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aChangeTakenBackToTheOldPinAsksForTheNewPinTwiceAgain() throws Exception {
        // Seeds a stored PIN of 1234 followed by the email, without going through the set flow.
        SpeedLogStore.writeSpeedLog("1234me@example.org");
        // The screen is opened straight from createIntent with both flags true.
        PrivacyPassActivity change = Robolectric.buildActivity(PrivacyPassActivity.class,
                PrivacyPassActivity.createIntent(RuntimeEnvironment.getApplication(), true, true)).setup().get();
        // Old PIN and a first new one, then back to the old PIN step and a different new PIN twice.
        typePin(change, "1234");
        typePin(change, "5678");
        change.onBackPressed();
        // Lets the back step and the cleared input settle before typing again.
        idle(300);
        typePin(change, "1234");
        typePin(change, "1111");
        typePin(change, "1111");
        waitUntil(change::isFinishing);
        // Only 1111 is stored, so the abandoned first entry 5678 was not used as a confirmation.
        assertEquals("1111", SpeedLogStore.getPassword());
    }

    @Test
    public void aRowBelowARemovedOneReportsItsNewPositionAndTheHeaderItsNewCount() {
        // A bare Activity, so only the adapter's own views are involved.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerView rcy = new RecyclerView(activity);
        rcy.setLayoutManager(new LinearLayoutManager(activity));
        activity.setContentView(rcy);
        List<DownloadItemData> items = new ArrayList<>();
        for (String name : new String[]{"a.mp4", "b.mp4", "c.mp4"}) {
            DownloadItemData item = new DownloadItemData();
            item.setTitle(name);
            items.add(item);
        }
        PrivacyFileAdapter adapter = new PrivacyFileAdapter(activity);
        adapter.setItems(items);
        // A one-element array lets the anonymous listener record the position it is given.
        int[] tapped = {-1};
        adapter.setListener(new PrivacyItemListener() {
            @Override public void onItemChecked(boolean checked, DownloadItemData item) { }
            @Override public void onItemAction(android.view.View v, DownloadItemData item, int pos) { tapped[0] = pos; }
            @Override public void onItemMenu(PopupMenu popup, DownloadItemData item, int pos) { }
        });
        rcy.setAdapter(adapter);
        // The first layout binds the header and all three rows.
        layout(rcy);

        // The first file goes; "b" moves up to position 1 without being bound again.
        adapter.removeItem(1);
        rowShowing(rcy, "b.mp4").findViewById(R.id.item_privacy_layout).performClick();
        assertEquals(1, tapped[0]);
        // The header row shows the new count.
        TextView header = rcy.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.item_privacy_header_title);
        // Three files minus the removed one gives "2 files".
        assertEquals("2 files", header.getText().toString());
    }

    /** Taps the digits on the screen's key board (rows 1-2-3, 4-5-6, 7-8-9, blank-0-delete). */
    private static void typePin(Activity activity, String pin) {
        PasswordKeyBoard board = activity.findViewById(R.id.password_key_board);
        // Layout gives the board a non-zero size, which the bitmap and the key math below need.
        layout(board);
        // The board sizes its keys while drawing.
        board.draw(new Canvas(Bitmap.createBitmap(board.getWidth(), board.getHeight(), Bitmap.Config.ARGB_8888)));
        for (char c : pin.toCharArray()) {
            // Digits 1 to 9 map to indexes 0 to 8, and '0' maps to 10, the middle key of the
            // fourth row; '5' gives index 4, so x = 1.5 × width / 3 and y = 1.5 × height / 4, the
            // centre of the middle key.
            int index = c == '0' ? 10 : c - '1';
            float x = (index % 3 + 0.5f) * board.getWidth() / 3f;
            float y = (index / 3 + 0.5f) * board.getHeight() / 4f;
            long now = SystemClock.uptimeMillis();
            // A down and an up at the same time and point make one tap.
            board.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
            board.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
        }
        // The input is cleared 200 ms after each full PIN.
        idle(300);
    }

    /** The list row that shows the file's name, or null. */
    private static android.view.View rowShowing(RecyclerView list, String name) {
        // Lays the list out first so that its children match the current items; returns null when
        // no visible row shows the name.
        layout(list);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView nameView = list.getChildAt(i).findViewById(R.id.item_privacy_name);
            // The null check skips rows without a name view, such as the header; contentEquals
            // compares the shown text as a CharSequence.
            if (nameView != null && name.contentEquals(nameView.getText())) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    private static void layout(android.view.View view) {
        // The whole root is measured at 320 by 470, so the view gets its size from its parents.
        android.view.View root = view.getRootView();
        root.measure(android.view.View.MeasureSpec.makeMeasureSpec(320, android.view.View.MeasureSpec.EXACTLY),
                android.view.View.MeasureSpec.makeMeasureSpec(470, android.view.View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 320, 470);
    }

    private static void idle(long millis) {
        // Only simulated time moves here; there is no real sleep.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        // Polls every 20 ms of simulated time plus 10 ms of real sleep, up to 30 seconds, then
        // asserts once more so that a timeout fails the test.
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            idle(20);
            Thread.sleep(10);
        }
        assertTrue(condition.getAsBoolean());
    }
}
