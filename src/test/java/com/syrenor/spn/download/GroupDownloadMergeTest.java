package com.syrenor.spn.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;

import com.googlecode.mp4parser.authoring.Track;
import com.googlecode.mp4parser.authoring.container.mp4.MovieCreator;
import com.download.turbo.start.LoadingActivityStartTest;
import com.syrenor.dao.DaoProvider;
import com.syrenor.dao.gen.DownloadItemData;
import com.syrenor.dao.gen.DownloadItemData.DownloadStatus;
import com.syrenor.process.MainActivity;
import com.syrenor.spn.download.merge.MediaMergeService;
import com.syrenor.spn.download.merge.MediaMergeServiceTest;
import com.syrenor.spn.downwebvideo.WebDownloadDialog;
import com.syrenor.spn.downwebvideo.WebDownloadDialogTest;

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

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import stubs.backend.BackendServer;
import us.zaltemex.common.cache.Prefs;

/** A video stream and its separate audio stream download as one group and are merged into one MP4. */
@RunWith(RobolectricTestRunner.class)
@Config(application = com.calmeto.main.myfile.MountedStorageApp.class)
public class GroupDownloadMergeTest {
    /**
     * A fresh folder for each test holds the download folder and the generated streams, and it is
     * deleted afterwards.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private DownloadTestServer server;
    private BackendServer backend;
    /**
     * The running MainActivity from startApp, which tearDown walks through pause, stop and
     * destroy.
     */
    private ActivityController<MainActivity> main;

    @Before
    public void setUp() throws Exception {
        server = new DownloadTestServer();
        // Downloads are pointed at the temporary folder before the app is started.
        DownloadTestServer.useDownloadFolder(tmp.newFolder("Downloads"));
        backend = BackendServer.start();
        main = WebDownloadDialogTest.startApp(backend);
    }

    @After
    public void tearDown() {
        // This runs in reverse of setUp: the activity goes first, then the backend, then the file
        // server.
        main.pause().stop().destroy();
        backend.stop();
        server.stop();
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void videoAndAudioStreamsEndAsOneMergedFile() throws Exception {
        File video = tmp.newFile("v.mp4");
        File audio = tmp.newFile("a.m4a");
        MediaMergeServiceTest.writeStreams(video, audio);
        // The offer's url and audiourl below point at these two paths.
        server.serve("/dash/video.mp4", "video/mp4", Files.readAllBytes(video.toPath()));
        server.serve("/dash/audio.m4a", "audio/mp4", Files.readAllBytes(audio.toPath()));
        // The merge service runs in its own process on a device; here its binder is handed to the
        // client's bindService.
        Prefs.putInt("key_merge_remote_state", 1);
        // The key must be set before create(); per MediaMergeServiceTest, the service's heartbeat
        // ends the service otherwise.
        MediaMergeService service = Robolectric.buildService(MediaMergeService.class).create().get();
        // From here on, any bindService for this component gets the service's own binder, so the
        // app's merge client reaches it in this process.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(RuntimeEnvironment.getApplication(), MediaMergeService.class),
                service.onBind(new Intent()));

        // The page's sniffer reports a video stream with its separate audio stream; it is downloaded
        // from the browser's offer.
        WebDownloadDialog dialog = WebDownloadDialogTest.offer(main, server.base + "/watch", "cloud{\"medias\":[{\"url\":\""
                + server.base + "/dash/video.mp4\",\"audiourl\":\"" + server.base + "/dash/audio.m4a\",\"resolution\":\"360p\"}]}");
        // Records the dialog's look under this name before Download is pressed.
        LoadingActivityStartTest.screenshot(dialog.getWindow().getDecorView(), "web_download_dialog_streams");
        WebDownloadDialogTest.download(main.get(), dialog);

        // The 90 passed to waitForRow bounds the wait, because both parts must download and then
        // be merged before the video row succeeds.
        DownloadItemData row = DownloadTestServer.waitForRow(r -> r.getUrl().endsWith("/dash/video.mp4")
                && r.getStatus() == DownloadStatus.SucceededStatus.INSTANCE, 90);
        // The merge's outcome is kept in the group status, not in the row's own status.
        assertEquals(DownloadStatus.RunningMergeDoneStatus.INSTANCE.getId(), row.getGroupStatus());
        List<String> handlers = new ArrayList<>();
        // MovieCreator parses the file the row names, and each track reports its handler type.
        for (Track t : MovieCreator.build(row.getFileAbsName()).getTracks()) {
            handlers.add(t.getHandler());
        }
        // There are exactly two tracks: one "vide" from the video stream and one "soun" from the
        // audio stream.
        assertEquals(2, handlers.size());
        assertTrue(handlers.contains("vide"));
        assertTrue(handlers.contains("soun"));
        // The audio part's row and file are gone once merged.
        for (DownloadItemData r : DaoProvider.instance.getSecondaryDaoSession().getDownloadItemDao().queryBuilder().list()) {
            assertFalse(r.toString(), r.getUrl().endsWith("/dash/audio.m4a"));
        }
        // A file in the row's folder named with an underscore before the row's title must not
        // remain after the merge.
        assertFalse(new File(row.getParentFolder(), "_" + row.getTitle()).exists());
    }
}
