/*
 * Plays a local video end to end under Robolectric. A one-second silent MP4 is written, listed in
 * the fake media index and tapped in My files. The screen's ExoPlayer is then polled until it has
 * loaded, and the test clicks through pause, full screen, speed, lock and exit. The static helpers
 * are shared with other tests: openFromMyFiles relies on MyFilesTest to open the screen, waitFor
 * polls any ExoPlayer until it is ready or ended, and the MP4 and WAV writers build silent PCM
 * media byte by byte. NATIVE graphics lets screenshot draw the window into a real bitmap.
 */
package com.calmeto.main.details;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.calmeto.main.myfile.MountedStorageApp;
import com.calmeto.main.myfile.MyFilesTest;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.Player;
import com.syrenor.spn.event.AppPreferences;
import com.syrenor.videoplayer.exo.PlayerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.time.Duration;

import free.speedvpn.video.downloader.R;

/**
 * A local MP4 tapped in My files opens the video screen, which plays it in its PlayerView on
 * ExoPlayer; the full-screen button turns the screen and brings speed and lock, and back leaves it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(application = MountedStorageApp.class)
public class VideoDetailsActivTest {

    @Test
    public void localVideoPlaysPausesAndGoesFullScreen() throws Exception {
        // Opens the screen through My files rather than a hand-built intent, so the intent under
        // test is the one the list row really sends.
        ActivityController<VideoDetailsActiv> controller = openFromMyFiles("clip.mp4");
        VideoDetailsActiv screen = controller.get();
        PlayerView playerView = screen.findViewById(R.id.video_details_player);
        // The player is taken from the view, so every later assertion checks the instance the
        // screen's buttons drive.
        ExoPlayer player = playerView.getPlayer();

        // Played with autoplay: the short file may already have ended by the time it is checked.
        waitFor(player);
        // writeMp4 describes one second twice over: 1000 ticks in mvhd's 1000 timescale, and 8000
        // frames in mdhd's 8000 timescale. The player reports that second as 1000 ms.
        assertEquals(1000, player.getDuration());
        assertTrue(player.getPlayWhenReady());
        // Pausing is checked through play-when-ready rather than the playback state, which may
        // already be ENDED.
        playerView.findViewById(R.id.exo_pause).performClick();
        assertFalse(player.getPlayWhenReady());

        // Brings the controller up first so the full-screen button is on screen, as a user would
        // see it.
        showControls(playerView);
        playerView.findViewById(R.id.exo_fs).performClick();
        // Entering full screen asks for sensor landscape; the exit below must bring back portrait.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, screen.getRequestedOrientation());
        assertTrue(playerView.getControllerView().isFullScreen());
        View speed = playerView.findViewById(R.id.full_screen_speed);
        // isShown needs the view and all its ancestors visible, so these checks prove the
        // full-screen controls are displayed, not merely inflated.
        assertTrue(speed.isShown());
        assertTrue(playerView.findViewById(R.id.lock_image_full).isShown());
        assertTrue(playerView.findViewById(R.id.exit_full_floatingW).isShown());
        // Captured while the full-screen controls are up, before the speed menu covers them.
        screenshot(screen, "video_full_screen");
        speed.performClick();
        // The speed button opens a list of choices; 1.5x must appear before it can be picked.
        assertTrue(playerView.findViewById(R.id.speed_1_5).isShown());
        playerView.findViewById(R.id.speed_1_5).performClick();
        // Speed is compared with no tolerance: the chosen entry must set exactly 1.5.
        assertEquals(1.5f, player.getPlaybackParameters().speed, 0f);

        playerView.findViewById(R.id.lock_image_full).performClick();
        assertTrue(playerView.isLocked());
        // While locked, the unlock image is the way back, so it must be showing.
        assertTrue(playerView.findViewById(R.id.unlock_image).isShown());
        playerView.findViewById(R.id.unlock_image).performClick();
        assertFalse(playerView.isLocked());

        View exit = playerView.findViewById(R.id.exit_full_screen);
        assertTrue(exit.isShown());
        exit.performClick();
        assertFalse(playerView.getControllerView().isFullScreen());
        // Leaving full screen must not close the screen; only the orientation goes back.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, screen.getRequestedOrientation());
        assertFalse(screen.isFinishing());
        // Drives the screen through pause, stop and destroy so it does not outlive the test.
        controller.pause().stop().destroy();
    }

    /** The video screen My files opens for a local MP4 of one second it lists. */
    static ActivityController<VideoDetailsActiv> openFromMyFiles(String name) throws Exception {
        // 8000 Hz for one second gives 8000 frames of 2 bytes, a 16000-byte sample area. The file
        // goes in the download folder, which MountedStorageApp places on mounted storage.
        File file = writeMp4(new File(AppPreferences.getDefaultDownloadDir(), name), 8000, 1);
        // The fake index is static and shared across tests, so it is cleared to make this file its
        // only video, with row id 1.
        MyFilesTest.FakeMediaStore.videos.clear();
        MyFilesTest.FakeMediaStore.videos.add(file);
        // Tab 1 is the Videos tab.
        Intent intent = MyFilesTest.tapFile(1, name);
        // Fails early if the row started anything other than the video screen.
        assertEquals(VideoDetailsActiv.class.getName(), intent.getComponent().getClassName());
        // setup() takes the screen through create, start and resume, so it is resumed and visible
        // on return.
        return Robolectric.buildActivity(VideoDetailsActiv.class, intent).setup();
    }

    /** The controls hide after a while; a tap on the picture brings them back. */
    static void showControls(PlayerView playerView) {
        if (!playerView.getControllerView().isVisible()) {
            playerView.performClick();
        }
    }

    /** Saves what the screen shows to target/screens/NAME.png. */
    static void screenshot(Activity screen, String name) throws IOException {
        // The decor view is the window's top-level view, so the picture holds everything the
        // activity draws.
        View root = screen.getWindow().getDecorView();
        // Lays out what the last tap showed, as the next frame would.
        root.measure(View.MeasureSpec.makeMeasureSpec(root.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(root.getHeight(), View.MeasureSpec.EXACTLY));
        root.layout(0, 0, root.getWidth(), root.getHeight());
        // createBitmap throws if the window has not been laid out and its width or height is 0.
        // ARGB_8888 takes four bytes per pixel, so 320 by 470 needs 601600 bytes.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative, so it resolves against the test process's working directory.
        File dir = new File("target/screens");
        // mkdirs' result is not checked; if the folder can't be made, the FileOutputStream below
        // throws.
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"))) {
            // PNG is lossless, so the quality argument does not change the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    public static void waitFor(ExoPlayer player) throws InterruptedException {
        // The deadline is in wall-clock time, not Robolectric's clock, because ExoPlayer reads the
        // file on its own thread.
        long end = System.currentTimeMillis() + 30000;
        while (player.getPlaybackState() != Player.STATE_READY && player.getPlaybackState() != Player.STATE_ENDED
                && System.currentTimeMillis() < end) {
            // Advancing the clock lets ExoPlayer's playback thread run its timed work.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            // The short real sleep gives the player's thread time to work between clock steps.
            Thread.sleep(5);
        }
        // On timeout the message is the player's error (the text "null" when there is none), so a
        // failed load shows its cause.
        assertTrue(String.valueOf(player.getPlayerError()),
                player.getPlaybackState() == Player.STATE_READY || player.getPlaybackState() == Player.STATE_ENDED);
    }

    /**
     * An MP4 of silence: one track of 16-bit mono PCM ('sowt'), which the player reads without a
     * codec (Robolectric has none to decode).
     */
    static File writeMp4(File file, int sampleRate, int seconds) throws IOException {
        // One frame is one 16-bit mono sample, so a second at 8000 Hz is 8000 frames.
        int frames = sampleRate * seconds;
        // Boxes are built inside out, each box() call wrapping the finished boxes inside it. ftyp
        // comes to 24 bytes: 8 of header, 4 of brand, 4 of version and 8 of compatible brands.
        byte[] ftyp = box("ftyp", "isom".getBytes(), ints(0), "isommp41".getBytes());
        byte[] moov = null;
        // stco must hold the absolute file offset of the samples, and that offset depends on
        // moov's own length. Pass 0 builds moov with offset 0 to learn the length, and pass 1
        // rebuilds it with the real offset. The length is the same both times because the offset
        // is a fixed four-byte field.
        for (int pass = 0; pass < 2; pass++) {
            // The chunk offset is where the samples start, after ftyp, moov and mdat's header.
            int offset = pass == 0 ? 0 : ftyp.length + moov.length + 8;
            byte[] matrix = ints(0x10000, 0, 0, 0, 0x10000, 0, 0, 0, 0x40000000);
            // sampleRate << 16 stores the rate as 16.16 fixed point, so 8000 becomes 0x1F400000;
            // rates must stay below 65536 to fit.
            byte[] sowt = box("sowt", ints(0, 1, 0, 0, 1 << 16 | 16, 0, sampleRate << 16));
            // The sample table describes one chunk holding frames samples, each 2 bytes long and
            // one timescale tick long, starting at offset.
            byte[] stbl = box("stbl", box("stsd", ints(0, 1), sowt), box("stts", ints(0, 1, frames, 1)),
                    box("stsc", ints(0, 1, 1, frames, 1)), box("stsz", ints(0, 2, frames)), box("stco", ints(0, 1, offset)));
            byte[] minf = box("minf", box("smhd", ints(0, 0)), box("dinf", box("dref", ints(0, 1), box("url ", ints(1)))), stbl);
            // mdhd's timescale is the sample rate and its duration is frames, so the track lasts
            // frames / sampleRate seconds.
            byte[] mdia = box("mdia", box("mdhd", ints(0, 0, 0, sampleRate, frames, 0x55c40000)),
                    box("hdlr", ints(0, 0), "soun".getBytes(), ints(0, 0, 0), new byte[1]), minf);
            byte[] tkhd = box("tkhd", ints(7, 0, 0, 1, 0, seconds * 1000, 0, 0, 0, 0x01000000), matrix, ints(0, 0));
            // mvhd counts in a 1000 timescale, so its duration seconds * 1000 is in milliseconds.
            moov = box("moov", box("mvhd", ints(0, 0, 0, 1000, seconds * 1000, 0x10000, 0x01000000, 0, 0), matrix,
                    ints(0, 0, 0, 0, 0, 0, 2)), box("trak", tkhd, mdia));
        }
        // Makes the parent folders, since the target folder may not exist yet.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(ftyp);
            out.write(moov);
            // mdat comes last and holds frames * 2 zero bytes, the silence the stco offset points
            // at. Its 8-byte header is the + 8 in that offset.
            out.write(box("mdat", new byte[frames * 2]));
        }
        return file;
    }

    private static byte[] box(String type, byte[]... parts) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            body.write(part);
        }
        // The size is written first as a big-endian int that counts the 8-byte header, then the
        // type. The type must be four ASCII characters, or the layout no longer matches the size.
        // Example: box("url ", ints(1)) is 12 bytes: 0000000C, then "url ", then 00000001.
        ByteBuffer box = ByteBuffer.allocate(8 + body.size()).putInt(8 + body.size()).put(type.getBytes());
        return box.put(body.toByteArray()).array();
    }

    private static byte[] ints(int... values) {
        // ByteBuffer is big-endian by default, the order MP4 fields use; ints(1, 2) gives 00000001
        // 00000002.
        ByteBuffer buffer = ByteBuffer.allocate(4 * values.length);
        for (int v : values) {
            buffer.putInt(v);
        }
        return buffer.array();
    }

    /** One second of silence: a 16-bit mono WAV at the given sample rate. */
    static File writeWav(File file, int sampleRate) throws IOException {
        return writeWav(file, sampleRate, 1);
    }

    /** Silence of the given length in seconds. */
    public static File writeWav(File file, int sampleRate, int seconds) throws IOException {
        // Two bytes per 16-bit mono sample: 8000 Hz for 60 s gives 960000 data bytes.
        int dataBytes = sampleRate * 2 * seconds;
        // The array starts zero-filled, so every sample after the 44-byte header is silence.
        byte[] wav = new byte[44 + dataBytes];
        ascii(wav, 0, "RIFF");
        // The RIFF size counts everything after its own 8 bytes: 36 more header bytes plus the
        // data.
        int32(wav, 4, 36 + dataBytes);
        ascii(wav, 8, "WAVEfmt ");
        int32(wav, 16, 16);
        // Byte 20 is the PCM format tag and byte 22 the channel count. Both are 1, and the high
        // bytes of these 16-bit fields stay 0.
        wav[20] = 1;
        wav[22] = 1;
        int32(wav, 24, sampleRate);
        // The byte rate is sampleRate * 2 for one 2-byte channel. Bytes 32 and 34 then give a
        // block of 2 bytes and 16 bits per sample.
        int32(wav, 28, sampleRate * 2);
        wav[32] = 2;
        wav[34] = 16;
        ascii(wav, 36, "data");
        int32(wav, 40, dataBytes);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(wav);
        }
        return file;
    }

    private static void ascii(byte[] b, int at, String s) {
        for (int i = 0; i < s.length(); i++) {
            // The cast keeps only the low 8 bits of each char, so s must be plain ASCII.
            b[at + i] = (byte) s.charAt(i);
        }
    }

    private static void int32(byte[] b, int at, int v) {
        for (int i = 0; i < 4; i++) {
            // Writes the lowest byte first, as WAV needs: 16000 (0x3E80) becomes 80 3E 00 00.
            b[at + i] = (byte) (v >> (8 * i));
        }
    }
}
