package com.syrenor.spn.downwebvideo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.webkit.ConsoleMessage;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.download.turbo.start.LoadingActivity;
import com.download.turbo.start.LoadingActivityStartTest;
import com.syrenor.dao.DaoProvider;
import com.syrenor.dao.gen.DownloadItemData;
import com.syrenor.dao.gen.DownloadItemData.DownloadStatus;
import com.syrenor.process.MainActivity;
import com.syrenor.spn.download.DownloadTestServer;
import com.syrenor.spn.home.FragmentSearch;
import com.syrenor.spn.home.HomeRoot;
import com.syrenor.spn.permission.PermissionExternalStorageActivity;
import com.syrenor.spn.tab.TabController;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import free.speedvpn.video.downloader.R;
import stubs.backend.BackendServer;
import us.zaltemex.common.cache.Prefs;

/** Media a page reports are offered by the browser's media button in WebDownloadDialog, and the chosen ones download. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(application = com.calmeto.main.myfile.MountedStorageApp.class)
public class WebDownloadDialogTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private DownloadTestServer server;
    private BackendServer backend;
    private ActivityController<MainActivity> main;
    /**
     * The two bodies differ, so each downloaded file can be matched to its URL.
     */
    private final byte[] first = "first clip bytes".getBytes();
    private final byte[] second = "second clip, a little longer".getBytes();

    @Before
    public void setUp() throws Exception {
        server = new DownloadTestServer();
        server.serve("/t/a.mp4", "video/mp4", first);
        server.serve("/t/b.mp4", "video/mp4", second);
        // Downloads are redirected into the temporary folder before the app starts.
        DownloadTestServer.useDownloadFolder(tmp.newFolder("Downloads"));
        backend = BackendServer.start();
        main = startApp(backend);
    }

    @After
    public void tearDown() {
        main.pause().stop().destroy();
        backend.stop();
        server.stop();
    }

    @Test
    public void sniffedItemsAreListedAndTheChosenOnesDownload() throws Exception {
        // What the page's sniffer reports for a post with two videos.
        WebDownloadDialog dialog = offer(main, server.base + "/status/1", "twitter&%&download"
                + server.base + "/t/a.mp4?format=mp4|" + server.base + "/t/b.mp4?format=mp4");
        LoadingActivityStartTest.screenshot(dialog.getWindow().getDecorView(), "web_download_dialog");
        // Two URLs joined by | in the report give two rows in the list.
        RecyclerView list = dialog.findViewById(R.id.music_rcy);
        assertEquals(2, list.getAdapter().getItemCount());
        download(main.get(), dialog);

        // The list is rebuilt from the table on each pass. The loop ends once two succeeded rows
        // under /t/ exist, or after 60 seconds.
        List<DownloadItemData> done = new ArrayList<>();
        long end = System.currentTimeMillis() + 60000;
        while (done.size() < 2 && System.currentTimeMillis() < end) {
            // Idling lets the work posted to the main looper run, and the sleep gives the download
            // threads time.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            done.clear();
            for (DownloadItemData row : DaoProvider.instance.getSecondaryDaoSession().getDownloadItemDao().queryBuilder().list()) {
                if (row.getStatus() == DownloadStatus.SucceededStatus.INSTANCE && row.getUrl().startsWith(server.base + "/t/")) {
                    done.add(row);
                }
            }
            Thread.sleep(50);
        }
        assertEquals(2, done.size());
        for (DownloadItemData row : done) {
            // The expected body is picked by URL: a.mp4 gets first, and anything else gets second.
            byte[] expected = row.getUrl().contains("/a.mp4") ? first : second;
            assertArrayEquals(expected, Files.readAllBytes(new File(row.getFileAbsName()).toPath()));
        }
        // Starting the download closes the dialog.
        assertFalse(dialog.isShowing());
    }

    @Test
    public void aRedirectedItemShowsTheSizeAtItsNewAddress() throws Exception {
        // Answers 302 with Location set to a.mp4 and no body (length -1).
        server.server.createContext("/t/moved.mp4", ex -> {
            ex.getResponseHeaders().set("Location", server.base + "/t/a.mp4");
            ex.sendResponseHeaders(302, -1);
            ex.close();
        });
        WebDownloadDialog dialog = offer(main, server.base + "/status/2", "twitter&%&download"
                + server.base + "/t/moved.mp4?format=mp4");
        RecyclerView list = dialog.findViewById(R.id.music_rcy);
        // The first row's size view stays empty until its size request finishes.
        TextView size = list.getChildAt(0).findViewById(R.id.item_size);
        long end = System.currentTimeMillis() + 20000;
        while (size.getText().length() == 0 && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
        // "1K" is what the row shows for a.mp4's 16-byte body, which it reached through the
        // redirect.
        assertEquals("1K", size.getText().toString());
    }

    @Test
    public void anItemWhoseSizeRequestFailsIsUncheckedOnScreenAndNotDownloaded() throws Exception {
        // c.mp4 is served, while gone.mp4 is never registered, so its size request fails.
        server.serve("/t/c.mp4", "video/mp4", second);
        WebDownloadDialog dialog = offer(main, server.base + "/status/3", "twitter&%&download"
                + server.base + "/t/gone.mp4?format=mp4|" + server.base + "/t/c.mp4?format=mp4");
        RecyclerView list = dialog.findViewById(R.id.music_rcy);
        // Row 0 is gone.mp4, the first URL in the report.
        TextView size = list.getChildAt(0).findViewById(R.id.item_size);
        String error = main.get().getString(R.string.res_error);
        long end = System.currentTimeMillis() + 20000;
        // Waits up to 20 seconds until the size view shows the app's res_error string.
        while (!error.contentEquals(size.getText()) && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
        assertEquals(error, size.getText().toString());
        TextView resolution = list.getChildAt(0).findViewById(R.id.item_resolution);
        assertEquals(main.get().getColor(R.color.transparent_black_87), resolution.getCurrentTextColor());

        download(main.get(), dialog);
        // Only c is still chosen, so it is the first download of the batch ("_01").
        DownloadItemData row = DownloadTestServer.waitForRow(r -> r.getUrl().contains("/t/c.mp4")
                && r.getStatus() == DownloadStatus.SucceededStatus.INSTANCE);
        assertTrue(row.getTitle(), row.getTitle().endsWith("_01.mp4"));
    }

    /** The app from the launcher (LoadingActivity, then MainActivity), against the backend stand-in. */
    public static ActivityController<MainActivity> startApp(BackendServer backend) {
        // Lifecycle tracking is registered on the application before any activity is built.
        com.sysatro.lifecycle.LifecycleTracker.INSTANCE.register(RuntimeEnvironment.getApplication());
        Prefs.putString("v2mate_debug_server_key", backend.baseUrl());
        ActivityController<LoadingActivity> loading = Robolectric.buildActivity(LoadingActivity.class).setup();
        // 1600 ms of main-looper time lets LoadingActivity get as far as starting MainActivity.
        ShadowLooper.idleMainLooper(1600, TimeUnit.MILLISECONDS);
        // MainActivity is built from the very intent that LoadingActivity started.
        return Robolectric.buildActivity(MainActivity.class, shadowOf(loading.get()).getNextStartedActivity()).setup();
    }

    /**
     * The page typed in the location bar reports its media in a console message (as its sniffer
     * script does); the location bar's media button opens the offer.
     */
    public static WebDownloadDialog offer(ActivityController<MainActivity> main, String page, String report) {
        HomeRoot home = main.get().getHomeRoot();
        // Tapping the location bar opens FragmentSearch into rlContainer, where the address is
        // typed.
        home.getHomePager().getHomeUrlBar().getUrlBar().getInLayout().performClick();
        ShadowLooper.idleMainLooper();
        FragmentSearch search = (FragmentSearch) main.get().getSupportFragmentManager().findFragmentById(R.id.rlContainer);
        ((EditText) search.requireView().findViewById(R.id.searchText)).setText(page);
        // Submitting the search navigates to the page.
        search.requireView().findViewById(R.id.tvSearch).performClick();
        // BrowserNavigator starts MainActivity (CLEAR_TOP) from the application: the running one gets it.
        main.newIntent(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        ShadowLooper.idleMainLooper();
        WebView web = TabController.INSTANCE.getCurrentTab().getWebView().getSystemWebView();
        // The chrome client is called directly, with the report as a LOG console message from the
        // page.
        shadowOf(web).getWebChromeClient().onConsoleMessage(new ConsoleMessage(report, page, 1, ConsoleMessage.MessageLevel.LOG));
        ShadowLooper.idleMainLooper();
        // The media button opens the offer, and the newest dialog is returned.
        home.getBrowserView().getWebUrlBar().getMUrlBarLottie().performClick();
        ShadowLooper.idleMainLooper();
        return (WebDownloadDialog) ShadowDialog.getLatestDialog();
    }

    /** The dialog's Download, with the storage permission granted on the screen that asks for it. */
    public static void download(Activity main, WebDownloadDialog dialog) {
        // Both storage permissions are granted before Download is pressed.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        dialog.findViewById(R.id.down_btn).performClick();
        // The click must have started the permission screen, which is then run through setup with
        // the permissions already granted.
        Intent permission = shadowOf(main).getNextStartedActivity();
        assertEquals(PermissionExternalStorageActivity.class.getName(), permission.getComponent().getClassName());
        Robolectric.buildActivity(PermissionExternalStorageActivity.class, permission).setup();
    }
}
