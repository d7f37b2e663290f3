/*
 * Drives a video-trimming screen. configure derives a background window of up to 30 s around the
 * requested start, plus an initial selection of up to 10 s inside it, and must run first because
 * bindViews and both player setups read those values and the paths. bindViews wires the
 * VideoCutView callbacks and builds two players over the same source. The main player loops
 * playback inside the selection. The second player feeds a frame extractor whose 15 thumbnails
 * fill the strip and serve as drag covers. compose hands the current selection to that extractor
 * for encoding, and release tears everything down.
 */
package com.calmeto.main.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Vibrator;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.syrenor.videoplayer.exo.ExoVideoController;
import com.syrenor.videoplayer.exo.PlayerControlView;
import com.syrenor.videoplayer.exo.PlayerType;
import com.syrenor.videoplayer.exo.PlayerView;
import com.common.unit.BitmapUtils;
import com.common.unit.task.TaskScheduler;
import com.common.unit.ui.Logger;
import com.calmeto.main.details.MediaCache;
import com.calmeto.main.util2.ResourceUtil;
import com.calmeto.main.view.VideoCutView;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer3.ComposeExoPlayer;
import com.google.android.exoplayer3.media.encoder.EncodeException;
import com.google.android.exoplayer3.media.encoder.EncoderCallback;
import com.google.android.exoplayer3.media.encoder.ThumbnailCallback;
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.util.Util;
import com.google.android.exoplayer2.util.Log;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.source.MergingMediaSource;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.PlaybackParameters;

import free.speedvpn.video.downloader.R;

import java.util.ArrayList;

public class VideoCutPresenter {
	/**
	 * Half of the background window: 15 s, so bgEnd - bgStart never exceeds 30 s.
	 */
	private final long leadWindowMs;
	/**
	 * Half of the initial selection: 5 s, so the selection starts at most 5 s before sourceStart
	 * and spans at most 10 s.
	 */
	private final long dragOffsetMs;
	private PlayerView mainPlayerView;
	private PlayerView thumbPlayerView;
	private FrameLayout frameContainer;
	private SimpleExoPlayer mainPlayer;
	private SimpleExoPlayer thumbPlayer;
	private int frameWidth;
	private int frameHeight;
	private Context context;
	private VideoCutView cutView;
	private LinearLayout thumbnailContainer;
	private ImageView coverImage;
	private ProgressBar progressBar;
	private ImageView playButton;
	private TextView statusText;
	private Player.EventListener mainPlayerListener;
	private Player.EventListener thumbPlayerListener;
	private String videoPath;
	private String audioPath;
	private ExoVideoController frameExtractor;
	/**
	 * All positions below are milliseconds on the source timeline, the same timeline the players
	 * seek on. sourceStart and sourceEnd are the requested offsets, bgStart and bgEnd bound the
	 * strip, and dragLeft and dragRight are the selection.
	 */
	private long sourceStart;
	private long sourceEnd;
	private long bgStart;
	private long bgEnd;
	private long dragLeft;
	private long dragRight;
	private boolean showControls;
	private int thumbWidth;
	private int thumbHeight;
	private int thumbCount;
	private int outputWidth;
	private int outputHeight;
	/**
	 * Holds the frames in the order they were added, so index i matches the i-th strip image;
	 * onRangeChanged picks covers from it and the extractor callback counts it.
	 */
	private ArrayList<Bitmap> thumbnails = new ArrayList<>();
	private float durationSec = 30f;
	/**
	 * Gates the main player's loop enforcement in the progress listener; compose clears it so
	 * encoding is not disturbed by seeks.
	 */
	private boolean canAutoPlay = false;
	/**
	 * Stays true until the 15th thumbnail has been added.
	 */
	private boolean thumbsPending;

	public VideoCutPresenter() {
		leadWindowMs = (long) (15 * DateUtils.SECOND_IN_MILLIS);
		dragOffsetMs = (long) (5 * DateUtils.SECOND_IN_MILLIS);
		thumbsPending = true;
	}

	public void configure(PlayerView mainView, PlayerView thumbView, FrameLayout renderer,
						  String videoUrl, String audioUrl, long startOffsetMs, long endOffsetMs,
						  int outWidth, int outHeight, int renderWidth, int renderHeight) {
		this.mainPlayerView = mainView;
		this.thumbPlayerView = thumbView;
		this.frameContainer = renderer;
		this.videoPath = videoUrl;
		this.audioPath = audioUrl;
		this.sourceStart = startOffsetMs;
		this.sourceEnd = endOffsetMs;
		this.outputWidth = outWidth;
		this.outputHeight = outHeight;
		this.frameWidth = renderWidth;
		this.frameHeight = renderHeight;
		// Example: start 40000, end 120000 gives bgStart 25000 and bgEnd 55000, then dragLeft
		// 35000 and dragRight 45000.
		if (sourceStart >= leadWindowMs) {
			this.bgStart = sourceStart - leadWindowMs;
		} else {
			this.bgStart = 0L;
		}
		// Clamps the window to the source end: start 3000, end 20000 gives bgStart 0 and bgEnd
		// 20000 rather than 30000.
		if (sourceEnd >= bgStart + 2 * leadWindowMs) {
			this.bgEnd = bgStart + 2 * leadWindowMs;
		} else {
			this.bgEnd = sourceEnd;
		}
		if (sourceStart >= dragOffsetMs) {
			dragLeft = sourceStart - dragOffsetMs;
		} else {
			dragLeft = 0;
		}
		// The selection is clamped to bgEnd, so dragLeft <= dragRight <= bgEnd holds whenever
		// dragLeft itself is within the window.
		if ((dragLeft + 2 * dragOffsetMs) <= bgEnd) {
			dragRight = dragLeft + 2 * dragOffsetMs;
		} else {
			dragRight = bgEnd;
		}
		// Window length in seconds, for example 30000 ms gives 30.0, passed to the cut view as its
		// time scale.
		durationSec = (bgEnd - bgStart) * 1.0f / 1000;
		Logger.d("mtest", "bgBeginT : " + bgStart + "  bgEndT: " + bgEnd
				+ "  dragLeftT: " + dragLeft + "  dragRightT: " + dragRight);
	}

	public void bindViews(Context ctx, VideoCutView cutter, LinearLayout thumbsRow,
						  ImageView bg, TextView statusText, ProgressBar progress, ImageView playIcon,
						  int thumbW, int thumbH, int thumbnailsCount, boolean controlsEnabled) {
		this.context = ctx;
		this.thumbnailContainer = thumbsRow;
		this.coverImage = bg;
		this.thumbWidth = thumbW;
		this.thumbHeight = thumbH;
		this.thumbCount = thumbnailsCount;
		this.statusText = statusText;
		this.progressBar = progress;
		this.playButton = playIcon;
		this.showControls = controlsEnabled;
		// Shows the initial selection length before any drag, for example 10000 ms as "10.0s".
		if (statusText != null) {
			statusText.setVisibility(View.VISIBLE);
			final long dragRange = dragRight - dragLeft;
			String result = String.format("%.1f", dragRange / 1000.0);
			statusText.setText(ResourceUtil.getString(R.string.total) + " :" + result + "s");
		}
		// Without a cut view neither player nor the extractor is created, so compose later does
		// nothing.
		if (cutter == null) {
			return;
		}
		canAutoPlay = true;
		this.cutView = cutter;
		cutView.setPlayPos(-1.0f);
		cutView.setData(bgStart, bgEnd, dragLeft, dragRight, durationSec, 5.0f, durationSec,
				new VideoCutView.SelectionListener() {
					@Override
					public void onLeftLimitReached() {
						vibrate(ctx);
					}

					@Override
					public void onRightLimitReached() {
						vibrate(ctx);
					}

					@Override
					public void onRangeChanged(float total, float left, float right, VideoCutView.DragMode type) {
						// Ignores inconsistent ranges reported by the view, so the index
						// computation below always sees 0 <= left <= right <= total.
						if (total <= 0 || left > right || left < 0 || right > total) {
							return;
						}
						// The thumbnail index scales by the count, so a non-positive count leaves
						// nothing to map.
						if (thumbnailsCount <= 0) {
							return;
						}
						Logger.d("mtest", "onDragChangeListener  total: " + total + "  dragLeft: " + left + "  dragRight: " + right);
						//根据当前拖动的是左边游标还是 右边游标 以及 中间游标 显示不同的帧的缩略图到封面
						boolean showLeftCover = type != VideoCutView.DragMode.DRAG_RIGHT;
						int thumbIndex;
						if (showLeftCover) {
							// Example: left 12 of total 30 with 15 thumbnails gives index 6.
							thumbIndex = (int) (left * thumbnailsCount / total);
						} else {
							thumbIndex = (int) (right * thumbnailsCount / total);
						}
						// Thumbnails arrive asynchronously, so the chosen index may not exist yet;
						// the cover is then left as it was.
						if (bg != null && thumbnails.size() > thumbIndex) {
							bg.setVisibility(View.VISIBLE);
							bg.setImageBitmap(thumbnails.get(thumbIndex));
						}
						//根据拖动率设置 顶部 提示 视频时长
						final float w = cutter.getTotalWidth();
						final float p1 = cutter.getDragLeftPos();
						final float p2 = cutter.getDragRightPos();
						final float pr = (p2 - p1) / w;
						final float dur = pr * (bgEnd - bgStart);
						if (statusText != null) {
							String result = String.format("%.1f", dur / 1000.0);
							statusText.setText(ResourceUtil.getString(R.string.total) + " :" + result + "s");
						}
					}

					@Override
					public void onDragStart() {
						// Playback stays paused for the whole drag and restarts in onDragEnd.
						pause();
					}

					@Override
					public void onDragEnd() {
						final float w = cutter.getTotalWidth();
						final float p1 = cutter.getDragLeftPos();
						final float p2 = cutter.getDragRightPos();
						// Converts handle pixels to milliseconds: w 600, p1 150 and p2 300 over
						// window 25000..55000 give dragLeft 32500 and dragRight 40000.
						dragLeft = (long) ((bgEnd - bgStart) * p1 / w + bgStart);
						dragRight = (long) ((p2 / w) * (bgEnd - bgStart)) + bgStart;
						if (mainPlayer != null) {
							// Seeks before resuming so playback restarts at the new left edge;
							// resume keeps the player paused while an encoding overlay is active.
							mainPlayer.seekTo(dragLeft);
						}
						resume();
						Logger.d("mtest", "onStop dragLeftT: " + dragLeft + " dragRightT: " + dragRight);
					}
				});
		setupMainPlayer();
		setupThumbPlayer();
	}

	/**
	 * Appends the view and the bitmap together, so strip order and list order stay aligned; a null
	 * bitmap or a missing row adds neither.
	 */
	public void setBitmap(Bitmap bitmap) {
		if (bitmap == null) {
			return;
		}
		if (thumbnailContainer == null) {
			return;
		}
		ImageView imageView = new ImageView(context);
		imageView.setLayoutParams(new ViewGroup.LayoutParams(thumbWidth, thumbHeight));
		imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
		imageView.setImageBitmap(bitmap);
		thumbnailContainer.addView(imageView);
		thumbnails.add(bitmap);
	}

	private Vibrator vibrator;

	/**
	 * Looks up the system vibrator once and caches it; each call gives an 8 ms pulse and only logs
	 * exceptions thrown by the service.
	 */
	private void vibrate(Context context) {
		if (vibrator == null) {
			if (context == null) {
				return;
			}
			vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
		}
		try {
			vibrator.vibrate(8);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	//抽帧的时候增加一个 播放器
	private void setupThumbPlayer() {
		// Every callback of this listener is empty except the error log; the player only exists to
		// feed frames.
		thumbPlayerListener = new Player.EventListener() {
			@Override
			public void onPlayerError(ExoPlaybackException error) {
				Logger.d("mtest", "onPlayerError :" + error.getMessage());
				int type = error.type;
			}

			@Override
			public void onTimelineChanged(Timeline timeline, int reason) {

			}

			@Override
			public void onTracksChanged(TrackGroupArray trackGroupArray, com.google.android.exoplayer2.trackselection.TrackSelectionArray trackSelections) {

			}

			@Override
			public void onPlaybackParametersChanged(PlaybackParameters parameters) {

			}

			@Override
			public void onSeekProcessed() {

			}

			@Override
			public void onIsPlayingChanged(boolean flag) {

			}

			@Override
			public void onLoadingChanged(boolean flag) {

			}

			@Override
			public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {

			}

			@Override
			public void onRepeatModeChanged(int value) {

			}

			@Override
			public void onPositionDiscontinuity(int value) {

			}

			@Override
			public void onPlaybackSuppressionReasonChanged(int value) {

			}
		};
		// Assigned to a SimpleExoPlayer field, so ComposeExoPlayer is used through that interface
		// for preparing, seeking and release.
		thumbPlayer = new ComposeExoPlayer(context);
		thumbPlayer.addListener(thumbPlayerListener);
		thumbPlayerView.setPlayer(thumbPlayer);
		thumbPlayerView.setKeepScreenOn(true);
		// Hides the controller and the progress bar on the frame-source view, since nobody
		// interacts with it.
		thumbPlayerView.getControllerView().setVisibility(View.GONE);
		thumbPlayerView.getControllerView().setPlayer(thumbPlayer);
		thumbPlayerView.getLiteProgressBar().setVisibility(View.GONE);
		DataSource.Factory dataSourceFactory = new DefaultDataSourceFactory(context,
				Util.getUserAgent(context, "free.speedvpn.video.downloader"));
		DefaultExtractorsFactory extractorsFactory = new DefaultExtractorsFactory().setConstantBitrateSeekingEnabled(true);
		Uri uri = Uri.parse(videoPath);
		com.google.android.exoplayer2.source.BaseMediaSource videoSource;
		// A case-insensitive ".m3u8" suffix selects HLS without the cache. Any other path is read
		// progressively, through MediaCache when a cache exists, and is merged with a separate
		// audio source when audioPath is non-empty.
		if (videoPath.toLowerCase().endsWith(".m3u8")) {
			videoSource = new com.google.android.exoplayer2.source.hls.HlsMediaSource.Factory(dataSourceFactory)
					.createMediaSource(uri);
		} else {
			final com.google.android.exoplayer2.upstream.cache.Cache cache = MediaCache.instance.getCache(context);
			if (cache != null) {
				dataSourceFactory = new com.google.android.exoplayer2.upstream.cache.CacheDataSourceFactory(cache, dataSourceFactory);
			}
			if (TextUtils.isEmpty(audioPath)) {
				videoSource = new ProgressiveMediaSource.Factory(dataSourceFactory,
						extractorsFactory).createMediaSource(uri);
			} else {
				ProgressiveMediaSource videoS = new ProgressiveMediaSource.Factory(dataSourceFactory,
						extractorsFactory).createMediaSource(uri);
				ProgressiveMediaSource audioS = new ProgressiveMediaSource.Factory(dataSourceFactory,
						extractorsFactory).createMediaSource(Uri.parse(audioPath));
				videoSource = new MergingMediaSource(videoS, audioS);
			}
		}
		// Repeat mode 1 is ExoPlayer's repeat-one. This player is parked paused at dragLeft
		// because the extractor drives it.
		thumbPlayer.setRepeatMode(1);
		thumbPlayer.prepare(videoSource);
		thumbPlayer.seekTo(dragLeft);
		thumbPlayer.setPlayWhenReady(false);
		// The extractor is initialised with this player and the sizes, gets its renderer attached,
		// then binds to the view's surface. The cast requires that surface to be a TextureView.
		frameExtractor = new ExoVideoController();
		frameExtractor.init(context, thumbPlayer, thumbWidth, thumbHeight, frameWidth, frameHeight);
		frameExtractor.attachRenderer();
		frameExtractor.bindSurface(false, (TextureView) thumbPlayerView.getVideoSurfaceView(), outputWidth, outputHeight);
		// Requests 15 frames spread over the window length, starting at bgStart.
		frameExtractor.extractThumbnails(15, bgEnd - bgStart, bgStart,
				new ThumbnailCallback() {
					@Override
					public void onThumbnail(final Bitmap bitmap, long positionUs) {
						if (bitmap == null) {
							return;
						}
						// Frames are scaled to the output size; if scaling yields null, the
						// unscaled frame is added instead.
						final Bitmap scaledFrame = BitmapUtils.scaleBitmap(bitmap, outputWidth, outputHeight, true);
						TaskScheduler.post(new Runnable() {
							@Override
							public void run() {
								if (scaledFrame == null) {
									setBitmap(bitmap);
								} else {
									setBitmap(scaledFrame);
								}
								// The 15 must match the count requested from extractThumbnails.
								// When it is reached, the main player is unmuted, auto-play is
								// allowed, pending is cleared and the extractor view is resumed.
								if (thumbnails.size() == 15) {
									if (mainPlayer != null) {
										mainPlayer.setVolume(1.0f);
									}
									canAutoPlay = true;
									thumbsPending = false;
									frameExtractor.resumeView();
								}
							}
						});
					}
				});
	}

	//主播放器做为播放器
	private void setupMainPlayer() {
		// Only state changes matter here: each one refreshes the play button and cover through
		// updatePlayState.
		mainPlayerListener = new Player.EventListener() {
			@Override
			public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
				updatePlayState();
			}

			@Override
			public void onPlayerError(ExoPlaybackException error) {
				Log.d("mtest", "onPlayerError :" + error.getMessage());
				int type = error.type;
			}

			@Override
			public void onTimelineChanged(Timeline timeline, int reason) {

			}

			@Override
			public void onTracksChanged(TrackGroupArray trackGroupArray, com.google.android.exoplayer2.trackselection.TrackSelectionArray trackSelections) {

			}

			@Override
			public void onPlaybackParametersChanged(PlaybackParameters parameters) {

			}

			@Override
			public void onSeekProcessed() {

			}

			@Override
			public void onIsPlayingChanged(boolean flag) {

			}

			@Override
			public void onLoadingChanged(boolean flag) {

			}

			@Override
			public void onRepeatModeChanged(int value) {

			}

			@Override
			public void onPositionDiscontinuity(int value) {

			}

			@Override
			public void onPlaybackSuppressionReasonChanged(int value) {

			}
		};
		// Built before the frame player because the thumbnail callback and the progress listener
		// both reference mainPlayer.
		mainPlayer = new SimpleExoPlayer.Builder(context)
				.build();
		mainPlayer.addListener(mainPlayerListener);
		mainPlayerView.setPlayer(mainPlayer);
		mainPlayerView.setKeepScreenOn(true);
		mainPlayerView.getControllerView().setVisibility(View.GONE);
		mainPlayerView.getControllerView().setPlayer(mainPlayer);
		mainPlayerView.getLiteProgressBar().setVisibility(View.GONE);
		// Keeps playback looping inside the selection. Reaching dragRight or falling before
		// dragLeft seeks back to dragLeft, and the indicator is set to the fraction of the
		// selection played.
		PlayerControlView.ProgressListener progressUpdateListener = new PlayerControlView.ProgressListener() {
			@Override
			public void onProgress(long position, long bufferedPosition) {
				Logger.d("mtest", "onProgressUpdate position: " + position
						+ "  bufferedPosition: " + bufferedPosition
						+ "  dragLeftT: " + dragLeft + "  dragRightT: " + dragRight
						+ "  bgBeginT: " + bgStart + "  bgEndT: " + bgEnd
						+ "  canAutoPlay :" + canAutoPlay);
				if (position < 0) position = 0;
				// While composing, the playhead is neither corrected nor shown.
				if (!canAutoPlay) {
					return;
				}
				if (position >= dragRight) {
					mainPlayer.seekTo(dragLeft);
				} else if (position < dragLeft) {
					mainPlayer.seekTo(dragLeft);
					position = dragLeft;
				}

				// Example: position 38000 with selection 35000..45000 gives 0.3 for the cut view's
				// play indicator.
				float playerPos = ((position - dragLeft) * 1.0f) / (dragRight - dragLeft);
				cutView.setPlayPos(playerPos);
			}
		};
		mainPlayerView.getControllerView().setProgressUpdateListener(progressUpdateListener);
		DataSource.Factory dataSourceFactory = new DefaultDataSourceFactory(context,
				Util.getUserAgent(context, "free.speedvpn.video.downloader"));
		DefaultExtractorsFactory extractorsFactory = new DefaultExtractorsFactory().setConstantBitrateSeekingEnabled(true);
		Uri uri = Uri.parse(videoPath);
		com.google.android.exoplayer2.source.BaseMediaSource videoSource;
		if (videoPath.toLowerCase().endsWith(".m3u8")) {
			videoSource = new com.google.android.exoplayer2.source.hls.HlsMediaSource.Factory(dataSourceFactory)
					.createMediaSource(uri);
		} else {
			final com.google.android.exoplayer2.upstream.cache.Cache cache = MediaCache.instance.getCache(context);
			if (cache != null) {
				dataSourceFactory = new com.google.android.exoplayer2.upstream.cache.CacheDataSourceFactory(cache, dataSourceFactory);
			}
			if (TextUtils.isEmpty(audioPath)) {
				videoSource = new ProgressiveMediaSource.Factory(dataSourceFactory,
						extractorsFactory).createMediaSource(uri);
			} else {
				ProgressiveMediaSource videoS = new ProgressiveMediaSource.Factory(dataSourceFactory,
						extractorsFactory).createMediaSource(uri);
				ProgressiveMediaSource audioS = new ProgressiveMediaSource.Factory(dataSourceFactory,
						extractorsFactory).createMediaSource(Uri.parse(audioPath));
				videoSource = new MergingMediaSource(videoS, audioS);
			}
		}
		// Unlike the frame player, this one starts playing at dragLeft as soon as it is ready.
		mainPlayer.setRepeatMode(1);
		mainPlayer.prepare(videoSource);
		mainPlayer.seekTo(dragLeft);
		mainPlayer.setPlayWhenReady(true);
		// The tag records the current state as set by updatePlayState: "play" while playing, so a
		// click pauses, and "pause" while paused, so a click resumes.
		playButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (mainPlayer == null) {
					return;
				}
				if ("play".equals(playButton.getTag())) {
					mainPlayer.setPlayWhenReady(false);
				} else if ("pause".equals(playButton.getTag())) {
					mainPlayer.setPlayWhenReady(true);
				}
			}
		});
	}

	//合成选中区间的视频
	public void compose(PlayerType videoType, final ComposeCallback callback) {
		// The extractor exists only after bindViews ran with a non-null cut view.
		if (frameExtractor == null) {
			return;
		}
		// Stops loop enforcement and playback so the player is idle during encoding; both are
		// restored on success or error.
		canAutoPlay = false;
		if (mainPlayer != null) {
			mainPlayer.setPlayWhenReady(false);
		}
		progressBar.setVisibility(View.VISIBLE);
		progressBar.setProgress(0);
		final EncoderCallback encoderCallback = new EncoderCallback() {
			@Override
			public void onProgress(final int progress) {
				Logger.d("mtest", "onComposeProgress  progress: " + progress);
				// Encoder progress is handed to TaskScheduler before touching the views.
				TaskScheduler.post(() -> setProgressUi(progress));
			}

			private void setProgressUi(final int progress) {
				// The animated setProgress overload exists only from API 24.
				if (Build.VERSION.SDK_INT >= 24) {
					progressBar.setProgress(progress, true);
				} else {
					progressBar.setProgress(progress);
				}
				if (statusText != null) {
					statusText.setText(ResourceUtil.getString(R.string.video_cut_composing) + " " + progress + "%");
				}
			}

			@Override
			public void onStatus(final String outputPath) {
				// Overlay and watermark are removed before the completion is posted, on both
				// success and error.
				frameExtractor.detachOverlay();
				frameExtractor.removeWatermark();
				TaskScheduler.post(() -> finishCompose(callback, outputPath));
			}

			// Restores playback from dragLeft, re-enables loop enforcement, then reports the
			// output path.
			private void finishCompose(ComposeCallback callback, final String outputPath) {
				progressBar.setProgress(100);
				progressBar.setVisibility(View.GONE);
				if (mainPlayer != null) {
					mainPlayer.setVolume(1.0f);
					mainPlayer.seekTo(dragLeft);
					mainPlayer.setPlayWhenReady(true);
				}
				if (statusText != null) {
					statusText.setText(ResourceUtil.getString(R.string.video_cut_compose_over));
				}
				canAutoPlay = true;
				if (callback != null) {
					callback.onComposed(outputPath);
				}
			}

			@Override
			public void onError(EncodeException ex) {
				Logger.d("mtest", "onComposeError: " + ex);
				frameExtractor.detachOverlay();
				frameExtractor.removeWatermark();
				TaskScheduler.post(() -> {
					progressBar.setVisibility(View.GONE);
					if (mainPlayer != null) {
						mainPlayer.seekTo(dragLeft);
						mainPlayer.setPlayWhenReady(true);
					}
					canAutoPlay = true;
				});

			}

			@Override
			public void onComplete() {

			}
		};
		// Encoding starts 300 ms after the pause request; dragLeft and dragRight are read when
		// runCompose runs, not when compose is called.
		TaskScheduler.postDelayed(() -> runCompose(videoType, encoderCallback), 300l);
	}

	private void runCompose(PlayerType videoType, final EncoderCallback encoderCallback) {
		// Encodes exactly the current selection, from dragLeft to dragRight.
		frameExtractor.startOverlay(videoType, dragLeft, dragRight, encoderCallback);
	}

	/**
	 * Playing hides the cover and shows the pause icon tagged "play". Otherwise the play icon is
	 * tagged "pause" and the cut view's position animation is stopped 10 ms later.
	 */
	private void updatePlayState() {
		if (isPlaying()) {
			coverImage.setVisibility(View.INVISIBLE);
			playButton.setImageResource(R.drawable.ic_icon_pause_circle_video);
			playButton.setTag("play");
		} else {
			playButton.setImageResource(R.drawable.ic_icon_play_circle_video);
			playButton.setTag("pause");
			if (cutView != null) {
				TaskScheduler.postDelayed(new Runnable() {
					@Override
					public void run() {
						cutView.stopPosAnim();
					}
				}, 10l);
			}
		}
	}

	/**
	 * States 4 and 1 are ExoPlayer's ENDED and IDLE, so a buffering player that wants to play
	 * counts as playing.
	 */
	private boolean isPlaying() {
		return mainPlayer != null
				&& mainPlayer.getPlaybackState() != 4
				&& mainPlayer.getPlaybackState() != 1
				&& mainPlayer.getPlayWhenReady();
	}

	/**
	 * Lets callers know whether the 15 thumbnails are still being extracted.
	 */
	public boolean getThumbsPending() {
		return thumbsPending;
	}

	public void pause() {
		if (mainPlayer != null) {
			mainPlayer.setPlayWhenReady(false);
		}
	}

	/**
	 * Resumes only when no encoding overlay is active; otherwise it actively keeps the player
	 * paused.
	 */
	public void resume() {
		if (mainPlayer != null) {
			final boolean isOverlayActive = (frameExtractor != null && frameExtractor.isOverlayActive());
			mainPlayer.setPlayWhenReady(!isOverlayActive);
		}
	}

	/**
	 * Forwards to the extractor, which is null until bindViews has created it.
	 */
	public void pauseExtraction() {
		if (frameExtractor != null) {
			frameExtractor.pause();
		}
	}

	public void resumeExtraction() {
		if (frameExtractor != null) {
			frameExtractor.resume();
		}
	}

	/**
	 * Releases the extractor, then the main player and view, then the frame player and view,
	 * nulling each. It returns as soon as a view field is null, so the frame player is released
	 * only when mainPlayerView was set.
	 */
	public void release() {
		if (frameExtractor != null) {
			frameExtractor.release();
		}
		if (mainPlayer != null) {
			mainPlayer.removeListener(mainPlayerListener);
			mainPlayer.stop();
			mainPlayer.release();
			mainPlayer = null;
		}
		if (mainPlayerView == null) {
			return;
		}
		if (mainPlayerView != null) {
			mainPlayerView.stop();
			mainPlayerView.reset();
			mainPlayerView.resetDownloadButton();
			mainPlayerView = null;
		}
		if (thumbPlayer != null) {
			thumbPlayer.removeListener(thumbPlayerListener);
			thumbPlayer.stop();
			thumbPlayer.release();
			thumbPlayer = null;
		}
		if (thumbPlayerView == null) {
			return;
		}
		if (thumbPlayerView != null) {
			thumbPlayerView.stop();
			thumbPlayerView.reset();
			thumbPlayerView.resetDownloadButton();
			thumbPlayerView = null;
		}
	}

	/**
	 * Receives the output path reported by the encoder, only after a successful compose.
	 */
	public interface ComposeCallback {
		void onComposed(String path);
	}
}
