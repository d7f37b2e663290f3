package com.syrenor.spn.music.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.TextView;

import com.calmeto.main.details.VideoDetailsActivTest;
import com.calmeto.main.musicplayer.MusicPlayerActivity;
import com.calmeto.main.myfile.MountedStorageApp;
import com.calmeto.main.myfile.MyFilesTest;
import com.calmeto.main.settings.mode.SettingsModeActivity;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.syrenor.spn.event.AppPreferences;
import com.syrenor.spn.music.AudioBean;
import com.syrenor.spn.music.MusicQueue;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import free.speedvpn.video.downloader.R;

/** The music service plays a queue of tracks and moves through it by its repeat mode. */
// A plain Application: a DvbApplication start registers the static LifecycleTracker with its own app,
// and BusyManagerTest later in the run sees no lifecycle.
@Config(application = android.app.Application.class)
@RunWith(RobolectricTestRunner.class)
public class MusicPlayerServiceTest {

    private final List<PlaybackEvent> events = new ArrayList<>();
    private Application app;
    private ServiceController<MusicPlayerService> controller;

    @Subscribe
    public void onEvent(PlaybackEvent event) {
        events.add(event);
    }

    @After
    public void tearDown() {
        EventBus.getDefault().unregister(this);
        MusicPlayerService.repeatMode = MusicPlayerService.RepeatMode.REPEAT_ALL;
        if (controller != null) {
            controller.destroy();
        }
    }

    @Test
    public void nextWrapsInRepeatAllAndStaysInRepeatOne() throws IOException {
        app = RuntimeEnvironment.getApplication();
        EventBus.getDefault().register(this);
        List<AudioBean> queue = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            queue.add(track("song" + i + ".wav"));
        }
        MusicPlayerService.repeatMode = MusicPlayerService.RepeatMode.REPEAT_ALL;

        MusicPlayerService.play(app, queue, 2, "test");
        controller = Robolectric.buildService(MusicPlayerService.class, nextStartedService()).create();
        controller.startCommand(0, 1);
        idle();
        assertEquals("song2.wav", lastBean().getBean().getTitle());

        // Under Robolectric a track may play to its end at once and the service moves on by itself,
        // so each next is checked by the track it loaded, not by the track playing afterwards.
        int at = events.size();
        MusicPlayerService.requestNext(app);
        controller.withIntent(nextStartedService()).startCommand(0, 2);
        idle();
        assertEquals("song0.wav", loadedAfter(at));

        MusicPlayerService.repeatMode = MusicPlayerService.RepeatMode.REPEAT_ONE;
        at = events.size();
        String playing = lastBean().getBean().getTitle();
        MusicPlayerService.requestNext(app);
        controller.withIntent(nextStartedService()).startCommand(0, 3);
        idle();
        assertEquals(playing, loadedAfter(at));
    }

    /** A queue that the play button (the toggle) started plays on into the next track. */
    @Test
    public void toggledPlaybackGoesOnIntoTheNextTrack() throws IOException {
        app = RuntimeEnvironment.getApplication();
        EventBus.getDefault().register(this);
        List<AudioBean> queue = new ArrayList<>();
        queue.add(track("song0.wav"));
        queue.add(track("song1.wav"));

        MusicPlayerService.play(app, queue, 0, "test");
        controller = Robolectric.buildService(MusicPlayerService.class, nextStartedService()).create();
        controller.startCommand(0, 1);
        idle();
        SimpleExoPlayer player = ReflectionHelpers.getField(controller.get(), "player");
        long end = System.currentTimeMillis() + 30000;
        while (player.getPlaybackState() != Player.STATE_READY && System.currentTimeMillis() < end) {
            idle();
        }
        MusicPlayerService.requestToggle(app);
        controller.withIntent(nextStartedService()).startCommand(0, 2);
        while (!playing("song1.wav") && System.currentTimeMillis() < end) {
            idle();
        }
        assertTrue(playing("song1.wav"));
    }

    private boolean playing(String title) {
        for (PlaybackEvent event : events) {
            if (event.getStatus() == PlaybackEvent.PlaybackStatus.PLAYING && title.equals(event.getBean().getTitle())) {
                return true;
            }
        }
        return false;
    }

    /** The track the first load after event AT reported (a load posts PAUSED, a ready player PLAYING). */
    private String loadedAfter(int at) {
        for (PlaybackEvent event : events.subList(at, events.size())) {
            if (event.getStatus() == PlaybackEvent.PlaybackStatus.PAUSED) {
                return event.getBean().getTitle();
            }
        }
        return null;
    }

    /**
     * From My files: a tapped track plays in the music screen with the other two queued; its
     * next and previous buttons, and the notification's, move from the track that plays (which
     * the player may have reached by itself) to the one after or before it.
     */
    @Test
    @Config(application = MountedStorageApp.class)
    public void myFilesTracksMoveByNextPreviousAndTheNotification() throws Exception {
        ActivityController<MusicPlayerActivity> screen = tapTheFirstOfThreeTracks();
        SimpleExoPlayer player = ReflectionHelpers.getStaticField(MusicPlayerActivity.class, "player");
        TextView title = screen.get().findViewById(R.id.music_title);
        List<AudioBean> queue = MusicQueue.INSTANCE.getPlayQueue();
        assertEquals(3, queue.size());

        for (int step : new int[]{1, 1, 1, 2, 2}) {
            playFor(800); // the buttons take one tap in 500 ms
            int from = player.getCurrentWindowIndex();
            screen.get().findViewById(step == 1 ? R.id.bt_play_next : R.id.bt_play_previous).performClick();
            assertEquals((from + step) % 3, player.getCurrentWindowIndex());
            assertEquals(queue.get((from + step) % 3).getTitle(), title.getText().toString());
        }

        // The notification's buttons: each seeks from the track that plays to the next or previous one.
        List<int[]> seeks = seeksOf(player);
        for (int button : new int[]{3, 2}) {
            seeks.clear();
            notificationButton(button).send();
            playFor(100);
            assertEquals(1, seeks.size());
            assertEquals((seeks.get(0)[0] + (button == 3 ? 1 : 2)) % 3, seeks.get(0)[1]);
        }
        screen.pause().stop().destroy();
    }

    /**
     * With the music screen stopped (the app in the background, its playlist sheet let go),
     * the notification's next still moves the player to the next track.
     */
    @Test
    @Config(application = MountedStorageApp.class)
    public void notificationNextMovesOnWhileTheScreenIsStopped() throws Exception {
        ActivityController<MusicPlayerActivity> screen = tapTheFirstOfThreeTracks();
        SimpleExoPlayer player = ReflectionHelpers.getStaticField(MusicPlayerActivity.class, "player");
        screen.pause().stop();
        System.gc(); // what only the stopped screen held may go now

        List<int[]> seeks = seeksOf(player);
        notificationButton(3).send();
        long end = System.currentTimeMillis() + 30000;
        while (seeks.isEmpty() && System.currentTimeMillis() < end) {
            playFor(20);
        }
        assertFalse(seeks.isEmpty());
        assertEquals((seeks.get(0)[0] + 1) % 3, seeks.get(0)[1]);
        screen.destroy();
    }

    /**
     * A screen with the music bar cancels the music notification while it shows and posts it
     * again when the app leaves it, so music playing on in the background keeps its notification.
     */
    @Test
    @Config(application = MountedStorageApp.class)
    public void leavingAScreenWithTheMusicBarPostsTheNotification() {
        app = RuntimeEnvironment.getApplication();
        ActivityController<SettingsModeActivity> screen = Robolectric.buildActivity(SettingsModeActivity.class).setup();
        AudioBean bean = new AudioBean();
        bean.setTitle("song.wav");
        bean.setCover("");
        EventBus.getDefault().post(new PlaybackEvent(PlaybackEvent.PlaybackStatus.PLAYING, bean, 0, new ArrayList<>()));
        idle();
        screen.pause().stop();
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(shadowOf(manager).getNotification(101));
        screen.destroy();
    }

    /** My files lists three tracks; the first is tapped and the music screen waits for its player. */
    private ActivityController<MusicPlayerActivity> tapTheFirstOfThreeTracks() throws Exception {
        app = RuntimeEnvironment.getApplication();
        MyFilesTest.FakeMediaStore.audios.clear();
        for (String name : new String[]{"a.wav", "b.wav", "c.wav"}) {
            File file = new File(AppPreferences.getDefaultDownloadDir(), name);
            file.getParentFile().mkdirs();
            MyFilesTest.FakeMediaStore.audios.add(VideoDetailsActivTest.writeWav(file, 8000, 60));
        }
        ActivityController<MusicPlayerActivity> screen =
                Robolectric.buildActivity(MusicPlayerActivity.class, MyFilesTest.tapFile(2, "a.wav")).setup();
        VideoDetailsActivTest.waitFor(ReflectionHelpers.getStaticField(MusicPlayerActivity.class, "player"));
        return screen;
    }

    /** The player's seeks from then on, each as {from window, to window}. */
    public static List<int[]> seeksOf(Player player) {
        List<int[]> seeks = new ArrayList<>();
        player.addListener(new Player.EventListener() {
            @Override
            public void onPositionDiscontinuity(Player.PositionInfo from, Player.PositionInfo to, int reason) {
                if (reason == Player.DISCONTINUITY_REASON_SEEK) {
                    seeks.add(new int[]{from.windowIndex, to.windowIndex});
                }
            }
        });
        return seeks;
    }

    /** The broadcast the music notification's button sends (2 previous, 3 next). */
    public static PendingIntent notificationButton(int button) {
        Application app = RuntimeEnvironment.getApplication();
        PendingIntent pending = PendingIntent.getBroadcast(app, button,
                new Intent(app, MusicPlayerActivity.MusicReceiver.class), PendingIntent.FLAG_NO_CREATE);
        assertNotNull(pending);
        return pending;
    }

    public static void playFor(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(10);
        }
    }

    private Intent nextStartedService() {
        return shadowOf(app).getNextStartedService();
    }

    private PlaybackEvent lastBean() {
        return events.get(events.size() - 1);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    /** A 0.2 s silent 8 kHz mono WAV file in the app's files folder. */
    private AudioBean track(String name) throws IOException {
        File file = new File(app.getFilesDir(), name);
        int samples = 1600;
        byte[] wav = new byte[44 + samples * 2];
        writeAscii(wav, 0, "RIFF");
        writeInt(wav, 4, 36 + samples * 2);
        writeAscii(wav, 8, "WAVEfmt ");
        writeInt(wav, 16, 16);
        wav[20] = 1;
        wav[22] = 1;
        writeInt(wav, 24, 8000);
        writeInt(wav, 28, 16000);
        wav[32] = 2;
        wav[34] = 16;
        writeAscii(wav, 36, "data");
        writeInt(wav, 40, samples * 2);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(wav);
        }
        AudioBean bean = new AudioBean();
        bean.setTitle(name);
        bean.setParentFolder(file.getParent());
        bean.setContentUri(Uri.fromFile(file));
        return bean;
    }

    private static void writeAscii(byte[] b, int at, String s) {
        for (int i = 0; i < s.length(); i++) {
            b[at + i] = (byte) s.charAt(i);
        }
    }

    private static void writeInt(byte[] b, int at, int v) {
        for (int i = 0; i < 4; i++) {
            b[at + i] = (byte) (v >> (8 * i));
        }
    }
}
