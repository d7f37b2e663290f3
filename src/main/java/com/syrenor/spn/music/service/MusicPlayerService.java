/*
 * Runs a background music player. Static helpers pack a command code and extras into an Intent and
 * start this service. onStartCommand stores the extras in fields and posts the code to a Handler,
 * which dispatches it to private methods that drive an ExoPlayer instance. Those methods share
 * musicList, playIndex, startIndex, seekPosition and playWhenReady, and onPlayerStateChanged reads
 * them again. Each state change goes out as a PlaybackEvent on the event bus. Only the init
 * command builds the player, and most commands return early while no list is loaded.
 */
package com.syrenor.spn.music.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.syrenor.process.AnalyticsFacade;
import com.syrenor.spn.music.AudioBean;
import com.syrenor.spn.music.MusicNotification;
import com.syrenor.spn.music.MusicQueue;
import com.syrenor.spn.music.MusicUtils;
import com.syrenor.spn.music.service.PlaybackEvent.PlaybackStatus;
import com.common.unit.AnalyticsReporter;
import com.common.unit.report.ReportPayload;
import com.common.unit.ui.BusRegistrar;
import com.player.event.PlayerEvent;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.util.Util;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;

import java.io.File;
import java.util.ArrayList;
import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.ThreadLocalRandom;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import us.zaltemex.common.a.BaseApplication;

public class MusicPlayerService extends Service implements Player.EventListener {

  /**
   * Static, so every instance reads the same mode on each next or previous step. REPEAT_ONE leaves
   * playIndex unchanged, so the same track is prepared again.
   */
  public static RepeatMode repeatMode = RepeatMode.REPEAT_ALL;

  public static final int processId = android.os.Process.myPid();

  public enum RepeatMode {
    REPEAT_ONE, REPEAT_ALL, RANDOM
  }

  /**
   * Holds the service through a WeakReference and drops messages once it is gone. super() binds
   * the handler to the looper of the creating thread, which is the main thread because onCreate
   * creates it.
   */
  private static class ServiceHandler extends Handler {
    private final WeakReference<MusicPlayerService> serviceRef;

    public ServiceHandler(MusicPlayerService service) {
      super();
      serviceRef = new WeakReference<>(service);
    }

    @Override
    public void handleMessage(Message msg) {
      MusicPlayerService service = serviceRef.get();
      if (service == null) return;
      switch (msg.what) {
        case 1000: // start init
          service.init();
          break;
        case 1001:
          service.start();
          break;
        case 1002:
          service.pause();
          break;
        case 1003:
          service.stop();
          break;
        case 1004:
        // 1009 and 1010 are the codes that requestPrevious and requestNext send. 1005 is also
        // queued when a track ends.
        case 1009:
          service.playPrevious();
          break;
        case 1005:
        case 1010:
          service.next();
          break;
        case 1006:
          service.sendPlaybackState();
          break;
        case 1007:
          service.togglePlayback();
          break;
        case 1008:
          service.showMediaNotification();
          break;
        default:
          break;
      }
    }
  }

  /**
   * Sends the init command. No extra_play_when_ready is put, so onStartCommand reads false and the
   * first track is prepared paused.
   */
  public static void play(Context context, List<AudioBean> musicList, int currentIndex, String action) {
    Intent playIntent = new Intent(context, MusicPlayerService.class);
    playIntent.putExtra("extra_action", 1000);
    playIntent.putParcelableArrayListExtra("extra_music_list", new ArrayList<>(musicList));
    playIntent.putExtra("extra_current", currentIndex);
    playIntent.putExtra("extra_report_action", action);
    startCompat(context, playIntent);
  }



  public static void requestState(Context context) {
    Intent intent = new Intent(context, MusicPlayerService.class);
    intent.putExtra("extra_action", 1006);
    startCompat(context, intent);
  }

  /**
   * Goes through start(). A seekTime other than -1 on a ready player makes start() seek and apply
   * playWhenReady instead of reloading the track.
   */
  public static void seekTo(Context context, long seekTime, boolean playWhenReady) {
    Intent intent = new Intent(context, MusicPlayerService.class);
    intent.putExtra("extra_action", 1001);
    intent.putExtra("extra_seek_time", seekTime);
    intent.putExtra("extra_play_when_ready", playWhenReady);
    startCompat(context, intent);
  }

  /**
   * A seek of -1 means no seek. playWhenReady true makes the previous track play as soon as it is
   * prepared.
   */
  public static void requestPrevious(Context context) {
    Intent intent = new Intent(context, MusicPlayerService.class);
    intent.putExtra("extra_action", 1009);
    intent.putExtra("extra_seek_time", -1);
    intent.putExtra("extra_play_when_ready", true);
    startCompat(context, intent);
  }

  public static void requestNext(Context context) {
    Intent intent = new Intent(context, MusicPlayerService.class);
    intent.putExtra("extra_action", 1010);
    intent.putExtra("extra_seek_time", -1);
    intent.putExtra("extra_play_when_ready", true);
    startCompat(context, intent);
  }

  public static void requestPause(Context context) {
    Intent intent = new Intent(context, MusicPlayerService.class);
    intent.putExtra("extra_action", 1002);
    startCompat(context, intent);
  }

  public static void requestStop(Context context) {
    Intent intent = new Intent(context, MusicPlayerService.class);
    intent.putExtra("extra_action", 1003);
    startCompat(context, intent);
  }

  public static void requestToggle(Context context) {
    Intent intent = new Intent(context, MusicPlayerService.class);
    intent.putExtra("extra_action", 1007);
    startCompat(context, intent);
  }

  public static void requestMediaNotification(Context context) {
    Intent intent = new Intent(context, MusicPlayerService.class);
    intent.putExtra("extra_action", 1008);
    startCompat(context, intent);
  }

  /**
   * The intent is built but not started. onStartCommand copies its "re" extra into
   * BaseApplication.versionCode.
   */
  public static Intent createNotificationIntent(Context context) {
    Intent intent = new Intent(context, MusicPlayerService.class);
    intent.putExtra("extra_action", 1008);
    intent.putExtra("re", 33);
    return intent;
  }

  /**
   * From Android O a service started this way must call startForeground, which onCreate and
   * onStartCommand both do. Any exception from starting is only printed.
   */
  public static void startCompat(Context context, Intent intent) {
    try {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        context.startForegroundService(intent);
      } else {
        context.startService(intent);
      }
    } catch (Exception ex) {
      ex.printStackTrace();
    }
  }


  private SimpleExoPlayer player;
  private ServiceHandler handler;
  /**
   * -1 means no pending seek. Any other value is a position in milliseconds, applied once the
   * player is ready and then reset to -1.
   */
  private long seekPosition = -1;
  private List<AudioBean> musicList;
  /**
   * startIndex is the index requested by play(). playIndex is the track now loaded, and it moves
   * with next and previous.
   */
  private int startIndex, playIndex;
  /**
   * The report label passed to play(). next() attaches it to the play-end analytics segment.
   */
  private String action = "";
  private boolean playWhenReady;
  private boolean pausedByUser = false;
  private long createTime = 0L;





  @Override
  public void onCreate() {
    createTime = System.currentTimeMillis();
    super.onCreate();

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      startForegroundNotification();
    }

    if (handler == null) {
      handler = new ServiceHandler(this);
    }
    BusRegistrar.register(this);
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // This runs on every start command, not only in onCreate, because each startForegroundService
    // call needs its own startForeground.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      startForegroundNotification();
    }

    if (intent == null) {
      return START_NOT_STICKY;
    }

    int action = intent.getIntExtra("extra_action", -1);
    // Only init replaces the list, the start index and the report label. Other commands reuse the
    // stored values.
    if (action == 1000) {
      musicList = intent.getParcelableArrayListExtra("extra_music_list");
      startIndex = intent.getIntExtra("extra_current", 0);
      this.action = intent.getStringExtra("extra_report_action");
    }
    int versionCode = intent.getIntExtra("re", -1);
    if (versionCode != -1) {
      BaseApplication.versionCode = versionCode;
    }
    // The seek is reset on every intent, so requestPause drops any earlier seek. playWhenReady is
    // reset on init and otherwise only when the intent carries it.
    seekPosition = intent.getLongExtra("extra_seek_time", -1);
    if (action == 1000 || intent.hasExtra("extra_play_when_ready")) {
      playWhenReady =
              intent.getBooleanExtra("extra_play_when_ready", false); // default pause when init
    }
    // A missing code (-1) still posts a message, and the handler's default case ignores it.
    Message message = handler.obtainMessage(action);
    handler.sendMessage(message);
    return START_NOT_STICKY;
  }

  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }

  /**
   * Builds the player only once and always queues start afterwards. A second play() therefore
   * reuses the existing player with the new list.
   */
  private void init() {
    Log.e("yhd", "ACTION_INIT");
    if (player == null) {
      DefaultBandwidthMeter bandwidthMeter = new DefaultBandwidthMeter.Builder(this)
              .build();
      AdaptiveTrackSelection.Factory trackSelectionFactory =
              new AdaptiveTrackSelection.Factory();
      DefaultTrackSelector trackSelector = new DefaultTrackSelector(this, trackSelectionFactory);
      player = new SimpleExoPlayer.Builder(this)
          .setBandwidthMeter(bandwidthMeter)
          .setTrackSelector(trackSelector)
          .build();
      player.addListener(this);
    }
    handler.sendEmptyMessage(1001);
  }

  /**
   * If the player is ready and either a seek is pending or the start track is resumed with play
   * requested, only the current track is adjusted. Otherwise the track at startIndex is reloaded.
   * For example, seekTo(ctx, 30000, true) on a ready player seeks to 30000 and plays without
   * preparing again.
   */
  private void start() {
    if (isEmpty()) return;

    // playback state 3: ready
    if (player != null && player.getPlaybackState() == 3
            && (seekPosition != -1 || (playIndex == startIndex && playWhenReady))) {
      player.setPlayWhenReady(playWhenReady);
      if (seekPosition != -1) {
        player.seekTo(seekPosition);
        seekPosition = -1;
      }
      AnalyticsFacade.setUserId("sd_musicPlayer_float_start");
      postEvent(playWhenReady ? PlaybackStatus.PLAYING : PlaybackStatus.PAUSED, currentBean());
    } else {
      // Resets to the requested track, so a start on a player that isn't ready discards any
      // earlier next or previous movement.
      playIndex = startIndex;
      playBean(currentBean());
    }

  }

  private void pause() {
    if (isEmpty())
      return;
    // Acts only while the player is actually playing, so pausing an idle or buffering player posts
    // no event.
    if (player != null && player.isPlaying()) {
      playWhenReady = false;
      player.setPlayWhenReady(false);
      postEvent(PlaybackStatus.PAUSED, currentBean());
    }
  }

  /**
   * Reports the position reached and posts STOP. stopSelf then leads to onDestroy, which releases
   * the player and the audio focus.
   */
  private void stop() {
    if (isEmpty()) return;
    AnalyticsReporter.logEvent("music_close_play_floating_bar");
    ReportPayload.ReportEvent.Segment segment = new ReportPayload.ReportEvent.Segment();
    segment.setSegTimes(player.getCurrentPosition());
    AnalyticsFacade.registerListener("sd_musicPlayer_float_duratio", segment);
    playWhenReady = false;
    postEvent(PlaybackStatus.STOP, currentBean());
    stopSelf();
  }

  private void playPrevious() {
    if (isEmpty()) return;
    playBean(musicList.get(previousIndex()));
  }

  private void next() {
    if (isEmpty()) return;
    AudioBean bean = musicList.get(nextIndex());
    String fileAbsName = bean.getFileAbsName();
    // fileName gets the text after the last dot; for example, song.mp3 gives mp3. A name without a
    // dot yields the whole name.
    String fileName = fileAbsName.split("\\.")[fileAbsName.split("\\.").length - 1];
    // Read after nextIndex but before playBean, so this is the position reached in the track being
    // left.
    long time = player.getCurrentPosition();
    AnalyticsFacade.registerListener("sd_musicPlayer_play_end", new ReportPayload.ReportEvent.Segment(action, null, null, fileName, fileAbsName, "", time));
    playBean(bean);
  }

  private int nextIndex() {
    if (isEmpty()) return playIndex;
    int size = musicList.size();

    if (repeatMode == RepeatMode.RANDOM) {
      playIndex = randomIndex(ThreadLocalRandom.current(), size);
    } else if (repeatMode == RepeatMode.REPEAT_ALL) {
      // Wraps forward: with 3 tracks, index 2 becomes 0.
      playIndex = (++playIndex) % size;
    }
    return playIndex;
  }

  private int previousIndex() {
    if (isEmpty()) return 0;
    int size = musicList.size();

    if (repeatMode == RepeatMode.RANDOM) {
      playIndex = randomIndex(ThreadLocalRandom.current(), size);
    } else if (repeatMode == RepeatMode.REPEAT_ALL) {
      // Adding size before the modulo keeps the result non-negative: with 3 tracks, index 0
      // becomes (-1 + 3) % 3 = 2.
      playIndex = (--playIndex + size) % size;
    }

    return playIndex;
  }

  /**
   * Draws again until the index differs from playIndex, so RANDOM never repeats the current track
   * while another one exists. The size check stops the recursion from running forever on a
   * one-track list.
   */
  private int randomIndex(ThreadLocalRandom random, int size) {
    int index = random.nextInt(size);
    // a single track has no other index to pick
    if (index != playIndex || size == 1) return index % size;
    return randomIndex(random, size);
  }

  /**
   * Posts NOT_INIT until init has built a player. With a player but no list, it posts nothing.
   */
  private void sendPlaybackState() {
    if (player == null) {
      postEvent(PlaybackStatus.NOT_INIT, null);
      return;
    }

    if (isEmpty())
      return;

    if (player.isPlaying()) {
      postEvent(PlaybackStatus.PLAYING, currentBean());
    } else {
      postEvent(PlaybackStatus.PAUSED, currentBean());
    }
  }

  /**
   * Does nothing unless the player is ready, so a toggle during buffering is dropped.
   */
  private void togglePlayback() {
    if (isEmpty()) return;

    // playback state 3: ready
    if (player != null && player.getPlaybackState() == 3) {
      if (player.isPlaying()) {
        AnalyticsReporter.logEventWithParam("music_stop_play", "type", "float");
        playWhenReady = false;
        player.setPlayWhenReady(false);
        pausedByUser = true;
        postEvent(PlaybackStatus.PAUSED, currentBean());
      } else {
        AnalyticsReporter.logEventWithParam("music_start_play", "type", "float");
        player.setPlayWhenReady(true);
        playWhenReady = true;
        pausedByUser = false;
        postEvent(PlaybackStatus.PLAYING, currentBean());
      }
    }
  }

  /**
   * Prepares the track from its url when there is one, otherwise from its content uri, and always
   * posts PAUSED. PLAYING is posted later by onPlayerStateChanged, when the player becomes ready
   * with playWhenReady set.
   */
  private void playBean(AudioBean bean) {
    if (bean == null) return;

    // stop(true) resets the player, clearing the old source and position before the new source is
    // prepared.
    if (player.isPlaying()) {
      player.stop(true);
    }
    Uri uri = TextUtils.isEmpty(bean.url) ? bean.getContentUri() : Uri.parse(bean.url);

    DefaultDataSourceFactory sourceFactory = new DefaultDataSourceFactory(this,
            Util.getUserAgent(this, "music_player"), null);
    ProgressiveMediaSource mediaSource =
            new ProgressiveMediaSource.Factory(sourceFactory)
                    .createMediaSource(uri);
    player.prepare(mediaSource);

    player.setPlayWhenReady(playWhenReady); // true: start play  false: pause
    postEvent(PlaybackStatus.PAUSED, bean);
  }

  private void showMediaNotification() {
    if (isEmpty()) return;
    // The shared queue receives the whole list before the other player starts, and the current
    // position is handed over with the track.
    MusicQueue.INSTANCE.replacePlayQueue(musicList);
    AudioBean audioBean = currentBean();
    long position = player != null ? player.getCurrentPosition() : 0L;

    boolean isLocal = TextUtils.isEmpty(audioBean.url);
    String path = isLocal ? new File(audioBean.getFileAbsName()).getAbsolutePath() : audioBean.url;

    String displayName = audioBean.getTitle();
    // 启动播放
    MusicUtils.startMusicPlayer(this, displayName, position, audioBean.getCover(), path, "", isLocal, "musicList", true);
    collapseStatusBar();
  }

  /**
   * Reaches the status bar service by reflection to call collapsePanels. Any failure, including a
   * null service, is caught and printed.
   */
  private void collapseStatusBar() {
    try {
      Object statusBarService = getSystemService("statusbar");
      Class<?> statusbarManager = statusBarService.getClass();
      Method collapse = statusbarManager.getMethod("collapsePanels");
      collapse.invoke(statusBarService);
    } catch (Exception ex) {
      ex.printStackTrace();
    }
  }

  private AudioBean currentBean() {
    if (isEmpty()) return null;
    // A playIndex past the end falls back to the first track. This can happen when play() sends a
    // shorter list and playIndex still holds an earlier index.
    return musicList.get(playIndex >= musicList.size() ? 0 : playIndex);
  }

  private void postEvent(PlaybackStatus status, AudioBean bean) {
    // PLAYING also posts a PlayerEvent with source 0, which this service's own onEvent skips, and
    // requests audio focus.
    if (status == PlaybackStatus.PLAYING) {
      BusRegistrar.post(new PlayerEvent(0));
      requestAudioFocus();
    }
    long position = player != null ? player.getCurrentPosition() : 0L;
    BusRegistrar.post(new PlaybackEvent(status, bean, position, musicList));
  }

  private boolean isEmpty() {
    return musicList == null || musicList.isEmpty();
  }

  /**
   * Reads the field this.playWhenReady, not the parameter, to decide whether to apply a pending
   * seek and announce PLAYING. An ended track queues 1005, whose next step follows repeatMode.
   */
  @Override
  public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
    switch (playbackState) {
      case 3: // ready
        if (this.playWhenReady) {
          if (seekPosition != -1) {
            player.seekTo(seekPosition);
            seekPosition = -1;
          }

          postEvent(PlaybackStatus.PLAYING, currentBean());
        }
        break;
      case 4: // ended
        handler.sendEmptyMessage(1005);
        break;
    }
  }

  @Subscribe(threadMode = ThreadMode.MAIN)
  public void onEvent(PlayerEvent startedEvent) {
    if (startedEvent == null) return;
    int source = startedEvent.getSource();
    if (source == 0) return;
    if (handler == null) return;
    // pause player
    handler.sendEmptyMessage(1002);
  }

  @Override
  public void onPlayerError(ExoPlaybackException error) {

  }

  @Override
  public void onDestroy() {
    long endTime = System.currentTimeMillis();

    super.onDestroy();

    // Manage releasing and resources
    abandonAudioFocus();
    if (player != null) {
      player.stop();
      player.release();
      player = null;
    }
    if (handler != null) {
      // Pending commands are dropped, so none of them runs against the released player.
      handler.removeCallbacksAndMessages(null);
      handler = null;
    }
    BusRegistrar.unregister(this);
  }

  /**
   * If entering the foreground fails, the service stops itself.
   */
  private void startForegroundNotification() {
    try {
      startForeground(MusicNotification.processId, MusicNotification.getInstance().getNotification());
    } catch (Throwable t) {
      stopSelf();
    }
  }

  AudioManager audioManager;
  private AudioManager.OnAudioFocusChangeListener audioFocusListener =
          new AudioManager.OnAudioFocusChangeListener() {
            @Override
            public void onAudioFocusChange(int focusChange) {
              // Transient losses, including those that allow ducking, pause playback just like a
              // permanent loss. Nothing here resumes playback when focus returns.
              if(focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK ||
                      focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT || focusChange == AudioManager.AUDIOFOCUS_LOSS) {
                Log.e("yhd", "onAudioFocusChange AUDIOFOCUS_LOSS_TRANSIENT : MusicService");

                if (handler != null) {
                  handler.sendEmptyMessage(1002);
                }
              }
            }
          };

  /**
   * Requested on each PLAYING event. The AudioManager is fetched lazily and kept, so that
   * onDestroy can abandon focus through it.
   */
  private void requestAudioFocus() {
    if (audioManager == null) {
      audioManager = (AudioManager)
              getSystemService(Context.AUDIO_SERVICE);
    }
    audioManager.requestAudioFocus(audioFocusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
  }

  private void abandonAudioFocus() {
    if (audioManager != null) {
      audioManager.abandonAudioFocus(audioFocusListener);
    }
  }

}
