package org.pridevex.libretorrent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.calmeto.main.myfile.MyFileActivity;
import com.calmeto.main.myfile.download.adapter.DownloadListAdapter;
import com.calmeto.main.view.NewTaskDialog;
import com.syrenor.dao.gen.DownloadItemData;

import com.sysatro.lifecycle.LifecycleTracker;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.pridevex.libretorrent.services.TorrentService;
import org.pridevex.libretorrent.ui.detailtorrent.DetailTorrentActivity;
import org.pridevex.libretorrent.ui.filemanager.FileManagerDialog;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import free.speedvpn.video.downloader.R;
import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.Schedulers;

/**
 * My files' add button: a .torrent file chosen in the picker and a magnet link typed into the new
 * task dialog both show in the downloads list, where a torrent's thumbnail opens its detail pages.
 */
@RunWith(RobolectricTestRunner.class)
public class MyFilesTorrentTest {
    private static final String MAGNET_HASH = "0123456789abcdef0123456789abcdef01234567";

    private final ExecutorService background = Executors.newSingleThreadExecutor();

    @Before
    public void setUp() {
        RxJavaPlugins.setIoSchedulerHandler(scheduler -> Schedulers.from(background));
    }

    @After
    public void tearDown() throws Exception {
        RxJavaPlugins.reset();
        background.shutdown();
        // DvbApplication registered the static LifecycleTracker with this test's Application: free it
        RuntimeEnvironment.getApplication().unregisterActivityLifecycleCallbacks(LifecycleTracker.INSTANCE);
        java.lang.reflect.Field initialized = LifecycleTracker.class.getDeclaredField("initialized");
        initialized.setAccessible(true);
        initialized.setBoolean(null, false);
    }

    @Test
    public void aTorrentFileAndAMagnetShowInTheDownloadsList() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ActivityController<MyFileActivity> controller = Robolectric.buildActivity(MyFileActivity.class).setup();
        MyFileActivity activity = controller.get();
        File picked = TorrentTestFiles.write(app.getCacheDir(), "album");

        // the add button's ".torrent file": the picker answers with the chosen file
        openAddMenu(activity);
        activity.findViewById(R.id.text_file).performClick();
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(FileManagerDialog.class.getName(), picker.intent.getComponent().getClassName());
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        TorrentTestFiles.drain(background);

        // the add button's "link": the new task dialog takes a magnet link from the clipboard
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(ClipData.newPlainText("link", "magnet:?xt=urn:btih:" + MAGNET_HASH + "&dn=Some+Movie"));
        openAddMenu(activity);
        activity.findViewById(R.id.text_link).performClick();
        TorrentTestFiles.drain(background);
        NewTaskDialog dialog = (NewTaskDialog) activity.getSupportFragmentManager().findFragmentByTag("fab");
        dialog.getDialog().findViewById(R.id.new_task_download).performClick();
        TorrentTestFiles.drain(background);

        // the torrent engine's service takes both
        Intent service;
        while ((service = shadowOf(app).getNextStartedService()) != null) {
            if (TorrentService.class.getName().equals(service.getComponent().getClassName())) {
                Robolectric.buildService(TorrentService.class, service).create().startCommand(0, 1);
            }
        }
        TorrentTestFiles.drain(background);

        // the downloads list adds the torrents on its next start
        controller.pause().stop().restart().start().resume();
        TorrentTestFiles.drain(background);
        RecyclerView list = activity.findViewById(R.id.download_rc);
        List<String> titles = new ArrayList<>();
        for (DownloadItemData item : ((DownloadListAdapter) list.getAdapter()).getAllItems()) {
            titles.add(item.getTitle());
        }
        assertTrue(titles.toString(), titles.contains("album"));
        assertTrue(titles.toString(), titles.contains("Some Movie"));

        // a torrent's thumbnail in the list opens its detail pages
        list.measure(1080, 1920);
        list.layout(0, 0, 1080, 1920);
        for (int i = 0; i < list.getChildCount(); i++) {
            ArrayList<View> named = new ArrayList<>();
            list.getChildAt(i).findViewsWithText(named, "album", View.FIND_VIEWS_WITH_TEXT);
            if (!named.isEmpty()) {
                list.getChildAt(i).findViewById(R.id.video_thumb).performClick();
            }
        }
        TorrentTestFiles.drain(background);
        Intent detail = shadowOf(activity).getNextStartedActivity();
        // the picker was the first screen started
        if (FileManagerDialog.class.getName().equals(detail.getComponent().getClassName())) {
            detail = shadowOf(activity).getNextStartedActivity();
        }
        assertEquals(DetailTorrentActivity.class.getName(), detail.getComponent().getClassName());
        DetailTorrentActivity page = Robolectric.buildActivity(DetailTorrentActivity.class, detail).setup().get();
        TorrentTestFiles.drain(background);
        ArrayList<View> shown = new ArrayList<>();
        page.findViewById(R.id.detail_pages).findViewsWithText(shown, "album", View.FIND_VIEWS_WITH_TEXT);
        assertTrue(!shown.isEmpty());
    }

    private static void openAddMenu(MyFileActivity activity) {
        activity.findViewById(R.id.mDragView).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }
}
