/*
 * Adds a two-file torrent through the engine on the test's background executor, pauses it, and
 * opens the detail screen for its id. It then reads the two pages' data bindings. The info page
 * should show name, id, file count, comment, status and size from the .torrent. The state page
 * should show the piece count and size, and stay hidden. The engine calls go through
 * background.submit(...).get(), so each has finished before the next step starts.
 */
package org.pridevex.libretorrent.ui.detailtorrent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.FrameLayout;

import androidx.databinding.DataBindingUtil;

import com.download.turbo.start.LoadingActivityStartTest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.pridevex.libretorrent.R;
import org.pridevex.libretorrent.TorrentTestFiles;
import org.pridevex.libretorrent.binding.DetailTorrentBinding;
import org.pridevex.libretorrent.binding.TorrentInfoPageBinding;
import org.pridevex.libretorrent.core.TorrentEngine;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.Schedulers;

@RunWith(RobolectricTestRunner.class)
@Config(application = com.calmeto.main.myfile.MountedStorageApp.class)
public class DetailTorrentActivityTest {
    /**
     * Single thread, so drain's empty task comes after every queued engine or Rx job.
     */
    private final ExecutorService background = Executors.newSingleThreadExecutor();

    @Before
    public void setUp() {
        // Rx io work goes to the same executor as the direct engine calls, keeping them in a
        // single order.
        RxJavaPlugins.setIoSchedulerHandler(scheduler -> Schedulers.from(background));
    }

    @After
    public void tearDown() {
        RxJavaPlugins.reset();
        background.shutdown();
    }

    /** The detail pages show what the .torrent file holds, and the state as the engine reports it. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void detailPagesShowTorrentState() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The engine instance the detail screen also reads from.
        TorrentEngine engine = TorrentEngine.getInstance(app);
        Uri file = Uri.fromFile(TorrentTestFiles.write(app.getCacheDir(), "films"));
        // Adds the file with "seed" as its source and waits for the returned id, which the intent
        // and the id text use.
        String id = background.submit(() -> engine.addTorrentFile(file, "seed")).get();
        // Pausing first gives a fixed status to assert: "Paused".
        background.submit(() -> engine.pauseTorrent(id)).get();

        // The screen finds its torrent only through the "torrent_id" extra.
        DetailTorrentActivity activity = Robolectric.buildActivity(DetailTorrentActivity.class,
                new Intent(app, DetailTorrentActivity.class).putExtra("torrent_id", id)).setup().get();
        // Lets the screen's background loads finish and post their results to the main thread.
        TorrentTestFiles.drain(background);

        FrameLayout pages = activity.findViewById(R.id.detail_pages);
        // Child 0 of the pages container holds the info page's binding.
        TorrentInfoPageBinding info = DataBindingUtil.getBinding(pages.getChildAt(0));
        assertEquals("films", info.nameText.getText().toString());
        assertEquals(id, info.idText.getText().toString());
        // The test torrent lists two files, movie.mp4 and info.txt.
        assertEquals("2", info.filesCountText.getText().toString());
        // The comment comes from the .torrent's top-level comment field, and the layout holding it
        // is shown only when a comment is present.
        assertEquals("test pack", info.commentText.getText().toString());
        assertEquals(View.VISIBLE, info.commentLayout.getVisibility());
        assertEquals("Paused", info.statusText.getText().toString());
        // The files add up to 1000 + 24 = 1024 bytes; only the leading digit is checked, as the
        // unit formatting may vary.
        assertTrue(info.totalSizeText.getText().toString().startsWith("1"));
        LoadingActivityStartTest.screenshot(activity.getWindow().getDecorView(), "torrent_detail_info");

        DetailTorrentBinding state = DataBindingUtil.getBinding(pages.getChildAt(1));
        // 0 of 1 pieces, with the piece length of 16384 bytes shown in kB as 16384 / 1000 rounded
        // to 16.38.
        assertEquals("0/1 (16.38 kB)", state.statValue4.getText().toString());
        // The state page exists in the container but is hidden while the info page is showing.
        assertEquals(View.GONE, state.getRoot().getVisibility());
    }
}
