/*
 * Runs an offline GL effect pipeline around an ExoPlayer instance: init builds the effect
 * processor and the composing surface, attachRenderer connects the player's video output to it,
 * and later calls add colour and sharpen filters, a watermark, an MP4 or GIF export effect,
 * timeline thumbnails and an on-screen output surface. Most methods use glView, renderer and
 * player, so init must run first. release tears all of these down and sets the released flag. The
 * delayed HDR animation steps check that flag before touching views. The HDR sequence plays a
 * Lottie animation, then slides a view across and back while passing the animated fraction to the
 * processor as transition progress.
 */
package com.syrenor.videoplayer.exo;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Path;
import android.graphics.SurfaceTexture;
import android.os.Handler;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.animation.PathInterpolator;
import android.widget.FrameLayout;

import com.airbnb.lottie.LottieAnimationView;
import com.syrenor.videoplayer.R;
import com.common.unit.task.TaskScheduler;
import com.common.unit.ui.Logger;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.util.Log;
import com.google.android.exoplayer3.c.b.b.ThumbnailRender;
import com.google.android.exoplayer3.compose.render.ComposeOfflineSurface;
import com.google.android.exoplayer3.compose.render.ComposeRender;
import com.google.android.exoplayer3.compose.render.GifComposeRender;
import com.google.android.exoplayer3.compose.render.RenderFactory;
import com.google.android.exoplayer3.glfilter.ColorAdjustFilter;
import com.google.android.exoplayer3.glfilter.LogoFilter;
import com.google.android.exoplayer3.glfilter.SharpenFilter;
import com.google.android.exoplayer3.media.encoder.EglContextCallback;
import com.google.android.exoplayer3.media.encoder.EncoderCallback;
import com.google.android.exoplayer3.media.encoder.ThumbnailCallback;
import com.google.android.exoplayer3.media.gl.render.VideoEffectRenderProcessor;

import java.io.File;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * DESC: 基于exo的视频处理控制
 */
public class ExoVideoController {
    private Context context;
    /**
     * The no-argument Handler binds to the looper of the thread that constructs this controller;
     * it is passed to the overlay effect and the thumbnail generator.
     */
    private Handler handler = new Handler() {
    };
    private VideoEffectRenderProcessor glView;
    private ComposeOfflineSurface renderer;
    private ThumbnailRender thumbnailGenerator;
    private SimpleExoPlayer player;
    private ComposeRender overlayEffect;
    private LogoFilter logoFilter;
    private Surface outputSurface;
    /**
     * Starts as a .mp4 under the app's external "video" files directory, named by the current
     * millisecond count; startOverlay swaps the extension to .gif for GIF exports.
     */
    private String outputPath;//导出的视频或GIF地址
    /**
     * Copied from bh in init and read only by selectWatermarkIcon.
     */
    private int videoHeight;//视频高度
    /**
     * The only slide animator in flight; slideIn and slideOut cancel it before replacing it, and
     * release cancels it.
     */
    ValueAnimator progressAnimator;
    /**
     * Set when the Lottie animation starts and cleared on end or cancel; while set,
     * playHdrAnimation refuses to start another run.
     */
    private boolean hdrAnimating = false;//HDR动画正在播放
    /**
     * Reset by init and set by release; the delayed HDR runnables return early once it is true, so
     * they never touch views after teardown.
     */
    private boolean released = false;

    /**
     * vw and vh size the processor's thumbnails. bw and bh set the composing surface's video
     * format size, and bh is also kept as videoHeight.
     */
    public void init(Context context, SimpleExoPlayer player, int vw, int vh, int bw, int bh) {
        this.context = context;
        this.player = player;
        this.released = false;
        this.videoHeight = bh;
        this.outputPath = new File(context.getExternalFilesDir("video"), System.currentTimeMillis() + ".mp4").getPath();
        glView = new VideoEffectRenderProcessor(context, VideoEffectRenderProcessor.ViewType.OFFLINE_VIEW);
        if (glView != null) {
            glView.setThumbnailSize(vw, vh, null);
        }
        renderer = new ComposeOfflineSurface(context, false, glView);
        renderer.setVideoFormatSize(bw, bh);
    }

    /**
     * Forwards the flag unchanged to the processor's setFilterEnabled; does nothing before init.
     */
    public void setMuted(boolean mute) {
        if (glView == null) {
            return;
        }
        glView.setFilterEnabled(mute);
    }

    public void setTransitionProgress(float progress) {
        if (glView == null) {
            return;
        }
        glView.setAniRatio(progress);
    }

    /**
     * Each call appends a new colour-adjust filter and a new sharpen filter, so repeated calls
     * stack filters rather than replace them. Example: 640x360 gives 230400 pixels, which is at or
     * below 345600, so the lower set is used; 1280x720 gives 921600, so the defaults stay.
     */
    public void applyImageQuality(int w, int h) {
        if (glView == null) {
            return;
        }
        float val_bright = 1.22f;
        float val_contrast = 1.18f;
        float val_saturation = 1.01f;
        float val_enhance = 1.25f;
        float pixCount = w * h;
        if (pixCount <= 720 * 480) {//pixel = 345600
            val_bright = 1.18f;
            val_contrast = 1.16f;
            val_saturation = 1.02f;
            val_enhance = 1.05f;
        }
        Log.d("mtest", "imagequality" + w + "  height: " + h
                + " bright_val: " + val_bright + " contrast_val: " + val_contrast
                + " saturation_val: " + val_saturation + " enhance_val: " + val_enhance);
        ColorAdjustFilter brightness = new ColorAdjustFilter(context);
        brightness.setBrightness(val_bright);
        brightness.setContrast(val_contrast);
        brightness.setSaturation(val_saturation);
        glView.addFilter(brightness);
        SharpenFilter sharpness = new SharpenFilter(context);
        sharpness.setIntensity(val_enhance);
        glView.addFilter(sharpness);
    }

    /**
     * Returns the processor's filter count, or -1 before init.
     */
    public int getCurrentPosition() {
        if (glView == null) {
            return -1;
        }
        return glView.getFilterCount();
    }

    /**
     * Requires init and a non-null player. The renderer becomes the player's video output and is
     * also registered as its video listener; release undoes both.
     */
    public void attachRenderer() {
        renderer.setVideoOutput(player.getVideoComponent());
        player.addVideoListener(renderer);
    }

    /**
     * Calls disableAutoThumb on the processor when one exists.
     */
    public void resumeView() {
        if (glView != null) {
            glView.disableAutoThumb();
        }
    }

    /**
     * An empty or reversed range, or a negative start, is ignored. A watermark filter replaces the
     * previous one on every valid call, but the overlay effect is only created while none exists.
     */
    public void startOverlay(PlayerType type, long startUs, long endUs, EncoderCallback callback) {
        if (endUs <= startUs || startUs < 0) {
            return;
        }
        // Removing the previous logo filter first keeps a single watermark filter in the processor
        // across repeated calls.
        if (logoFilter != null) {
            glView.removeFilter(logoFilter);
        }
        logoFilter = new LogoFilter(context);
        if (logoFilter != null) {
            Bitmap logo = BitmapFactory.decodeResource(context.getResources(), selectWatermarkIcon());
            // The new logo filter is added in the disabled state.
            logoFilter.setEnabled(false);
            logoFilter.setLogo(logo, 8.f);
            logoFilter.setAlignment(LogoFilter.Anchor.RIGHT_TOP);
            glView.addFilter(logoFilter);
        }
        // A type other than VIDEO or GIF leaves overlayEffect null, so no export is wired up; the
        // range and callback are then unused.
        if (overlayEffect == null) {
            if (PlayerType.VIDEO == type) {
                overlayEffect = RenderFactory.createRender(0);//视频
            } else if (PlayerType.GIF == type) {
                overlayEffect = RenderFactory.createRender(1);//GIF
            }
            if (overlayEffect != null) {
                renderer.setContextListener(overlayEffect);
                overlayEffect.initialize(glView, player, startUs, endUs, handler, context);
                //设置回调接口 callback
                overlayEffect.setProgressListener(callback);
                // Only the GIF render switches the extension. After detachOverlay, a later VIDEO
                // export would reuse the path that is already .gif.
                if (overlayEffect instanceof GifComposeRender) {
                    outputPath = outputPath.replace(".mp4", ".gif");
                }
                //设置视频输出地址 outputPath
                overlayEffect.setOutputFile(outputPath);
            }
        }
    }

    /**
     * Removes the filter from the processor but keeps the field, so the next startOverlay calls
     * removeFilter on it again before adding a fresh one.
     */
    public void removeWatermark() {
        if (glView == null) {
            return;
        }
        if (logoFilter != null) {
            glView.removeFilter(logoFilter);
        }
    }

    /**
     * Nulling overlayEffect after release lets the next startOverlay create and initialise a new
     * effect.
     */
    public void detachOverlay() {
        if (renderer == null) {
            return;
        }
        // The cast selects the setContextListener overload when passing null.
        renderer.setContextListener((EglContextCallback) null);
        if (overlayEffect != null) {
            overlayEffect.release();
            overlayEffect = null;
        }
    }

    /**
     * If the texture already has a SurfaceTexture, it binds at once using inner_width and
     * inner_height. Otherwise it installs a listener that binds when the texture becomes
     * available, using the size the texture reports. With isBind false, nothing is bound, but the
     * listener is still installed in the second case.
     */
    public void bindSurface(final boolean isBind, final TextureView texture, final int inner_width, final int inner_height) {
        if (texture == null) {
            return;
        }

        if (texture.getSurfaceTexture() != null) {
            if (isBind) {
                outputSurface = new Surface(texture.getSurfaceTexture());
                glView.setSurface(outputSurface);
                glView.setOutputSurfaceSize(inner_width, inner_height);
                Log.d("mtest", "setSurface-0  w: " + texture.getWidth() + "   h: " + texture.getHeight() + " width: " + inner_width + "  height: " + inner_height);
            }
            return;
        }

        texture.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
            @Override
            public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
                if (isBind) {
                    outputSurface = new Surface(texture.getSurfaceTexture());
                    glView.setSurface(outputSurface);
                    glView.setOutputSurfaceSize(width, height);
                }
            }

            @Override
            public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
            }

            @Override
            public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
                // Only the Surface this controller created is released. Returning true tells
                // TextureView to release the SurfaceTexture itself.
                if (outputSurface != null) {
                    glView.setSurface(null);
                    outputSurface.release();
                    outputSurface = null;
                }
                return true;
            }

            @Override
            public void onSurfaceTextureUpdated(SurfaceTexture surface) {
            }
        });
    }

    /**
     * Only the first call with valid arguments creates a generator and queues requests; later
     * calls do nothing while a generator exists. A non-positive count or a duration of 5000 or
     * less is ignored.
     */
    public void extractThumbnails(int count, long duration, long startUs, final ThumbnailCallback callback) {
        if (count <= 0 || duration <= 5 * 1000) {
            return;
        }
        //实时帧获取
        if (thumbnailGenerator == null) {
            thumbnailGenerator = new ThumbnailRender(glView,
                    player, handler, context);
            thumbnailGenerator.setCallback(new ThumbnailCallback() {
                @Override
                public void onThumbnail(Bitmap thumb, long timeUs) {
                    if (callback != null) {
                        callback.onThumbnail(thumb, timeUs);
                    }
                }
            });
            if (thumbnailGenerator != null) {
                thumbnailGenerator.start();
                //请求缩略图
                long sliceUs = duration / count;
                long acUs = startUs + 0;//视频初始位置
                LinkedBlockingQueue<Integer> ppList = new LinkedBlockingQueue<>();
                for (int i = 0; i < count; i++) {
                    Log.d("mtest", "getPics :" + acUs);
                    // The queue holds ints, so positions beyond the int range are truncated by the
                    // cast.
                    ppList.offer((int) acUs);
                    acUs += sliceUs;
                    if (i == count - 2) {
                        acUs -= 10;//矫正尾帧位置
                        if (acUs < 0) {
                            acUs = 0;
                        }
                    }
                }
                thumbnailGenerator.requestThumbnails(ppList);
            }
        }
    }

    /**
     * Requires init: renderer is dereferenced without a check even though player is checked.
     */
    public void pause() {
        if (player != null) {
            player.setPlayWhenReady(false);
        }
        renderer.setRenderEnabled(false);
    }

    /**
     * Requires init and a player. After resuming playback, a still-running thumbnail generator is
     * asked for its next frame.
     */
    public void resume() {
        renderer.setRenderEnabled(true);
        player.setPlayWhenReady(true);
        if (thumbnailGenerator != null && thumbnailGenerator.isRunning()) {
            thumbnailGenerator.requestNext();
        }
    }

    /**
     * Teardown runs consumers first: thumbnails and export, then the renderer is detached from the
     * player. Next the animator is cancelled and released is set, then the processor drops its
     * surface before being released, and the output Surface is freed last.
     */
    public void release() {
        if (thumbnailGenerator != null) {
            thumbnailGenerator.release();
        }
        if (overlayEffect != null) {
            overlayEffect.release();
        }
        if (renderer != null) {
            if (player != null) {
                player.removeVideoListener(renderer);
            }
            // The cast selects the setVideoOutput overload when passing null.
            renderer.setVideoOutput((ExoPlayer.VideoComponent) null);
            renderer.release();
        }
        if (progressAnimator != null) {
            progressAnimator.cancel();
            progressAnimator = null;
        }
        released = true;
        if (glView != null) {
            glView.setSurface(null);
            glView.release();
        }
        if (outputSurface != null) {
            outputSurface.release();
            outputSurface = null;
        }
    }

    /**
     * True only while an export effect exists and reports itself running.
     */
    public boolean isOverlayActive() {
        return overlayEffect != null && overlayEffect.isRunning();
    }

    /**
     * The processor's rotation is set from isReverseAnimation before any argument check, so it
     * changes even when false is returned. Returns false for null views, non-positive width, an
     * animation already running or missing layout params; returns true once the Lottie animation
     * has been started.
     */
    public boolean playHdrAnimation(final LottieAnimationView animationView, final View view, final int width, boolean isReverseAnimation, final HdrAnimationListener listener) {
        if (glView != null) {
            if (isReverseAnimation) {
                glView.setViewRotation(0.0f);
            } else {
                glView.setViewRotation(1.0f);
            }
        }
        if (animationView == null) {
            return false;
        }
        if (view == null) {
            return false;
        }
        if (width <= 0) {
            return false;
        }
        if (hdrAnimating) {
            Logger.d("mtest", "showHDRLottie  动画正在执行");
            return false;
        }
        FrameLayout.LayoutParams paramsLine = (FrameLayout.LayoutParams) view.getLayoutParams();
        if (paramsLine == null) {
            return false;
        }

        // Parks the sliding view at a margin of -1 until slideIn starts moving it.
        paramsLine.leftMargin = -1;
        animationView.setAnimation("lottie_hdr.json");
        animationView.setImageAssetsFolder("images/");
        animationView.setVisibility(View.VISIBLE);
        animationView.addAnimatorListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                hdrAnimating = true;
                Logger.d("mtest", "onAnimationStart width: " + width);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                Logger.d("mtest", "onAnimationEnd");
                // Each listener removes itself, so repeated runs do not pile up listeners on the
                // same LottieAnimationView. On cancel, the view stays visible, unlike on end.
                animationView.removeAnimatorListener(this);
                hdrAnimating = false;
                animationView.setVisibility(View.GONE);
                if (listener != null) {
                    listener.onHdrAnimationFinished();
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                Logger.d("mtest", "onAnimationCancel");
                animationView.removeAnimatorListener(this);
                hdrAnimating = false;
                if (listener != null) {
                    listener.onHdrAnimationFinished();
                }
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
                Logger.d("mtest", "onAnimationRepeat");
            }
        });
        animationView.playAnimation();
        Logger.d("mtest", "showHDRLottie playAnimation  width: " + width);
        // The slide is scheduled with a delay argument of 1567 counted from playAnimation,
        // independent of when the Lottie animation ends. It is skipped if release has happened in
        // the meantime.
        TaskScheduler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (released) {
                    return;
                }
                animateHdrIn(view, width);
            }
        }, 1567);
        return true;
    }

    /**
     * Starts the slide-in, then schedules the slide-out with a delay argument of 667, again
     * skipped after release.
     */
    private void animateHdrIn(final View targetView, final int width) {
        slideIn(targetView, width);
        TaskScheduler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (released) {
                    return;
                }
                slideOut(targetView, width);
            }
        }, 667);
    }

    /**
     * Animates the fraction from 0 to 0.5 over 333 ms. Each frame sets leftMargin to width times
     * the value and passes the value on as transition progress; for example, width 1080 at 0.25
     * gives a margin of 270. The quadratic curve toward control point (0.2, 0.9) rises steeply at
     * first, so most of the motion happens early.
     */
    private void slideIn(final View targetView, final int width) {
        targetView.setVisibility(View.VISIBLE);
        if (progressAnimator != null) {
            progressAnimator.cancel();
            progressAnimator = null;
        }
        Path pathIn = new Path();
        pathIn.moveTo(0, 0);
        pathIn.quadTo(0.2f, 0.9f, 1f, 1f);
        PathInterpolator pathInterpolatorIn = new PathInterpolator(pathIn);

        progressAnimator = ValueAnimator.ofFloat(0f, 0.5f);
        progressAnimator.setInterpolator(pathInterpolatorIn);
        progressAnimator.setRepeatCount(0);
        progressAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float val = (float) animation.getAnimatedValue();

                FrameLayout.LayoutParams paramsLine = (FrameLayout.LayoutParams) targetView.getLayoutParams();
                paramsLine.leftMargin = (int) (width * val);
                Logger.d("mtest", "onAnimationUpdate-1  val: " + val + "  paramsLine.leftMargin: "
                        + paramsLine.leftMargin);
                targetView.requestLayout();
                setTransitionProgress(val);
            }
        });
        progressAnimator.setDuration(333);
        progressAnimator.start();

    }

    /**
     * Continues from 0.5 to 1 over 333 ms with control point (0.6, 0.1), so motion starts slowly
     * and speeds up. On the final frame, the value reaches 1: the margin equals width and the view
     * is hidden.
     */
    private void slideOut(final View targetView, final int width) {
        if (progressAnimator != null) {
            progressAnimator.cancel();
            progressAnimator = null;
        }
        Path pathIn = new Path();
        pathIn.moveTo(0, 0);
        pathIn.quadTo(0.6f, 0.1f, 1f, 1f);
        PathInterpolator pathInterpolatorIn = new PathInterpolator(pathIn);

        progressAnimator = ValueAnimator.ofFloat(0.5f, 1f);
        progressAnimator.setInterpolator(pathInterpolatorIn);
        progressAnimator.setRepeatCount(0);
        progressAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float val = (float) animation.getAnimatedValue();

                FrameLayout.LayoutParams paramsLine = (FrameLayout.LayoutParams) targetView.getLayoutParams();
                paramsLine.leftMargin = (int) (width * val);
                targetView.requestLayout();
                setTransitionProgress(val);
                if (val >= 1.0f) {
                    targetView.setVisibility(View.GONE);
                }
            }
        });
        progressAnimator.setDuration(333);
        progressAnimator.start();
    }

    /**
     * Called once the HDR Lottie animation ends or is cancelled, before any pending slide has
     * necessarily run.
     */
    public interface HdrAnimationListener {
        void onHdrAnimationFinished();
    }

    /**
     * Picks the watermark drawable from the height stored by init, testing thresholds from highest
     * to lowest. For example, 1080 gives mark240 and 500 gives mark107. Heights below 144 fall
     * back to mark160, the same as 720 to 1079.
     */
    private int selectWatermarkIcon() {
        if (videoHeight >= 1080) {//原始视频高度
            return R.drawable.mark240;
        } else if (videoHeight >= 720) {//原始视频高度
            return R.drawable.mark160;
        } else if (videoHeight >= 480) {//原始视频高度
            return R.drawable.mark107;
        } else if (videoHeight >= 360) {//原始视频高度
            return R.drawable.mark80;
        } else if (videoHeight >= 240) {//原始视频高度
            return R.drawable.mark53;
        } else if (videoHeight >= 144) {//原始视频高度
            return R.drawable.mark32;
        }
        return R.drawable.mark160;
    }

}
