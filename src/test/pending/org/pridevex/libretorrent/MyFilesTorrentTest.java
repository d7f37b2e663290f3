package org.pridevex.libretorrent;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.calmeto.main.myfile.MyFileActivity;
import com.calmeto.main.myfile.download.adapter.DownloadListAdapter;
import com.calmeto.main.view.NewTaskDialog;
import com.syrenor.dao.gen.DownloadItemData;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.pridevex.libretorrent.services.TorrentService;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import free.speedvpn.video.downloader.R;
import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.Schedulers;

/**
 * My files' add button: a .torrent file chosen in the picker and a magnet link typed into the new
 * task dialog both show in the downloads list.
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
    public void tearDown() {
        RxJavaPlugins.reset();
        background.shutdown();
    }

    @Test
    public void aTorrentFileAndAMagnetShowInTheDownloadsList() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ActivityController<MyFileActivity> controller = Robolectric.buildActivity(MyFileActivity.class).setup();
        MyFileActivity activity = controller.get();
        Fragment myFiles = activity.getSupportFragmentManager().findFragmentByTag(activity.getString(R.string.tag_my_file_fragment));
        File picked = TorrentTestFiles.write(app.getCacheDir(), "album");

        // the torrent-file button's picker answers with the chosen file
        myFiles.onActivityResult(1, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        // the link button's dialog with a magnet link
        NewTaskDialog dialog = new NewTaskDialog();
        dialog.setUrl("magnet:?xt=urn:btih:" + MAGNET_HASH + "&dn=Some+Movie");
        dialog.show(myFiles.getParentFragmentManager(), "fab");
        TorrentTestFiles.drain(background);
        EditText url = dialog.getDialog().findViewById(R.id.new_task_url);
        assertTrue(url.getText().toString().startsWith("magnet:?"));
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
    }
}
