package com.syrenor.videoplayer.exo;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

/**
 * A {@link FrameLayout} that resizes itself to match a specified aspect ratio.
 */
public final class AspectRatioFrameLayout extends FrameLayout {

  public interface OnAspectRatioChangeListener {
    /**
     * Receives the target ratio, the measured view ratio, and whether the size was changed to
     * match.
     */
    void onAspectRatioChanged(float ratio, float viewRatio, boolean adjusted);
  }

  /**
   * The {@link FrameLayout} will not resize itself if the fractional difference between its default
   * aspect ratio and the aspect ratio of the child view is less than this constant.
   */
  private static final float MAX_ASPECT_RATIO_DEFORMATION_FRACTION = 0.01f;

  /**
   * Fit inside the container, shrinking either the width or the height to keep the aspect ratio.
   */
  public static final int RESIZE_MODE_FIT = 0;

  /**
   * Make the width exactly fit the container. Height should be adjusted to size ahead of aspect ratio.
   */
  public static final int RESIZE_MODE_FIXED_WIDTH = 1;

  /**
   * Make the height exactly fit the container. Width should be adjusted to size ahead of aspect ratio.
   */
  public static final int RESIZE_MODE_FIXED_HEIGHT = 2;

  /**
   * The {@link FrameLayout} will either fix the height and adjust the width, or fix the width and
   * adjust the height, so as to match as closely as possible the target aspect ratio.
   */
  public static final int RESIZE_MODE_ZOOM = 4;


  private OnAspectRatioChangeListener aspectRatioListener;
  private float aspectRatio;
  private int resizeMode = RESIZE_MODE_FIT;
  private final AspectRatioUpdater aspectRatioUpdater;

  public AspectRatioFrameLayout(Context context, AttributeSet attrs) {
    super(context, attrs);
    aspectRatioUpdater = new AspectRatioUpdater();
  }

  /**
   * Sets the aspect ratio that this {@link AspectRatioFrameLayout} should attempt to fit to.
   *
   * @param widthHeightRatio The width to height ratio.
   */
  public void setAspectRatio(float widthHeightRatio) {
    if (this.aspectRatio != widthHeightRatio) {
      this.aspectRatio = widthHeightRatio;
      this.requestLayout();
    }
  }

  public void setAspectRatioListener(OnAspectRatioChangeListener listener) {
    this.aspectRatioListener = listener;
  }

  public int getResizeMode() {
    return this.resizeMode;
  }

  /**
   * Sets how this view is resized to match the aspect ratio.
   *
   * @param resizeMode The resize mode.
   */
  public void setResizeMode(int resizeMode) {
    if (this.resizeMode != resizeMode) {
      this.resizeMode = resizeMode;
      this.requestLayout();
    }
  }

  // FrameLayout

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    // A ratio of zero or less counts as unset. The parent's measurement stands and the listener is
    // not called.
    if (this.aspectRatio <= 0) {
      // Aspect ratio not set.
      return;
    }

    int width = this.getMeasuredWidth();
    int height = this.getMeasuredHeight();
    // A height of 0 makes this Infinity or NaN rather than throwing.
    float viewAspectRatio = (float) width / height;
    // Positive means the content is wider than the view. For example, a target of 1.778 in a
    // 1080x1080 view gives 0.778.
    float aspectDeformation = this.aspectRatio / viewAspectRatio - 1;
    // Within 1% the measured size is kept, and the listener is told no adjustment was made.
    if (Math.abs(aspectDeformation) <= MAX_ASPECT_RATIO_DEFORMATION_FRACTION) {
      // We're within the allowed tolerance.
      this.aspectRatioUpdater.requestUpdate(this.aspectRatio, viewAspectRatio, false);
      return;
    }
    
    // FIT shrinks one side and ZOOM grows one side. For a ratio of 1.778 at width 1080, FIT gives
    // height 607. An unknown mode leaves both sizes unchanged but is still reported as adjusted.
    switch (this.resizeMode) {
      case RESIZE_MODE_FIXED_WIDTH:
        height = (int) (width / this.aspectRatio);
        break;
      case RESIZE_MODE_FIXED_HEIGHT:
        width = (int) (height * this.aspectRatio);
        break;
      case RESIZE_MODE_ZOOM:
        if (aspectDeformation > 0) {
          width = (int) (height * this.aspectRatio);
        } else {
          height = (int) (width / this.aspectRatio);
        }
        break;
      case RESIZE_MODE_FIT:
        if (aspectDeformation > 0) {
          height = (int) (width / this.aspectRatio);
        } else {
          width = (int) (height * this.aspectRatio);
        }
        break;
    }

    this.aspectRatioUpdater.requestUpdate(this.aspectRatio, viewAspectRatio, true);
    // Measures again with exact specs so children are laid out at the corrected size.
    super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
            MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
  }

  @Override
  protected void onSizeChanged(int w, int h, int oldw, int oldh) {
    super.onSizeChanged(w, h, oldw, oldh);
    if(this.sizeChangedListener!=null){
      this.sizeChangedListener.onSizeChanged(w, h);
    }
  }

  private AspectRatioFrameLayout.OnSizeChangedListener sizeChangedListener;
  public interface OnSizeChangedListener{
    void onSizeChanged(int w, int h);
  }
  public void setOnSizeChangedInf(AspectRatioFrameLayout.OnSizeChangedListener listener){
    this.sizeChangedListener = listener;
  }
  // Internal classes.

  private final class AspectRatioUpdater implements Runnable {
    private float ratio;
    private float viewRatio;
    private boolean adjusted;
    private boolean scheduled;

    public void requestUpdate(float ratio, float viewRatio, boolean adjusted) {
      this.ratio = ratio;
      this.viewRatio = viewRatio;
      this.adjusted = adjusted;
      if (!this.scheduled) {
        this.scheduled = true;
        AspectRatioFrameLayout.this.post(this);
      }
    }

    @Override
    public void run() {
      // Cleared before the callback, so a callback that triggers layout can schedule another
      // update.
      this.scheduled = false;
      if (aspectRatioListener == null) {
        return;
      }
      aspectRatioListener.onAspectRatioChanged(this.ratio, this.viewRatio, this.adjusted);
    }
  }
}
