/*
 * Draws a text view as a speech bubble: a rounded rectangle with an optional triangular arrow
 * above or below it, filled with bgColor. When set, a stroke layer is drawn first at full size
 * under the fill. The view computes its own size. The height comes from the font metrics, the
 * vertical padding, twice arrowSize and twice strokeWidth, and is fixed at construction. The width
 * comes from the measured text, the horizontal padding and the stroke, and is recomputed on each
 * measure. The body leaves arrowSize pixels free at both the top and the bottom, so the arrow fits
 * on either side.
 */
package com.calmeto.main.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.Gravity;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.content.ContextCompat;

import free.speedvpn.video.downloader.R;

public class BubbleTextView extends AppCompatTextView {

  private int bgColor;
  private int strokeColor;
  private int width;
  private int height;
  private int textHeight;
  private Paint textPaint;
  private Paint strokePaint;
  private int strokeWidth;
  /**
   * 1 puts the arrow above and 2 below; any other value draws no arrow.
   */
  private int arrowDirection;
  private int arrowSize;
  private int cornerRadius;
  /**
   * 1 left 2 right 0 center
   */
  private int arrowAlignment;

  public BubbleTextView(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public BubbleTextView(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    initAttributes(context, attrs, defStyleAttr);
  }


  public void initAttributes(Context context, AttributeSet attrs, int defStyle) {
    if (null != attrs) {
      TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.BubbleTextView);
      // Attribute indices: 0 background, 1 corner radius, 2 stroke color, 3 stroke width, 4 arrow
      // direction, 5 arrow size, 6 arrow alignment. When unset, colors are 0 (nothing drawn),
      // arrowSize is 30 px and cornerRadius is 6 px.
      bgColor = typedArray.getColor(0, 0);
      strokeColor = typedArray.getColor(2, 0);
      strokeWidth = typedArray
          .getDimensionPixelOffset(3, 0);
      arrowSize = typedArray
          .getDimensionPixelOffset(5, 30);
      arrowDirection = typedArray.getInt(4, 0);
      cornerRadius = typedArray
          .getDimensionPixelOffset(1, 6);
      arrowAlignment = typedArray.getInt(6, 0);
      typedArray.recycle();
    }
    setGravity(Gravity.CENTER);
    initTextPaint();
    // Worked example: a font height of 40 with top and bottom padding of 10 each, arrowSize 30 and
    // strokeWidth 2 gives textHeight 60 and height 60 + 60 + 4 = 124.
    textHeight = getFontHeight() + getPaddingTop() + getPaddingBottom();
    height = textHeight + arrowSize * 2 + strokeWidth * 2;
  }

  public void initTextPaint() {
    textPaint = new Paint();
    textPaint.setAntiAlias(true);
    textPaint.setStyle(Paint.Style.FILL);
    textPaint.setDither(true);
    textPaint.setTextSize(getTextSize());
  }

  public void initStrokePaint() {
    strokePaint = new Paint();
    strokePaint.setAntiAlias(true);
    strokePaint.setStyle(Paint.Style.FILL);
    strokePaint.setDither(true);
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    // The measure specs are ignored; the view always takes its own computed size.
    width = getPaddingStart() + getFontWidth() + getPaddingEnd() + strokeWidth * 2;
    setMeasuredDimension(width, height);
  }

  @Override
  protected void onDraw(Canvas canvas) {
    // The bubble is drawn before super.onDraw, so the text lands on top of it.
    drawBubble(canvas);
    super.onDraw(canvas);
  }

  private void drawBubble(Canvas canvas) {
    // The stroke layer is a filled shape drawn at inset 0 beneath the bgColor shape drawn at inset
    // strokeWidth, so only the outer strokeWidth pixels show as a border.
    if (strokeColor != 0 && strokeWidth != 0) {
      initStrokePaint();
      strokePaint.setColor(strokeColor);
      drawBody(canvas, strokePaint, 0);
      drawArrow(canvas, strokePaint, 0);
    }
    if (bgColor != 0) {
      // textPaint also serves as the fill paint for the bubble.
      textPaint.setColor(bgColor);
      drawBody(canvas, textPaint, strokeWidth);
      drawArrow(canvas, textPaint, strokeWidth);
    }
  }

  private void drawBody(Canvas canvas, Paint paint, int strokeWidth) {
    // Example with width 200, height 124, arrowSize 30 and inset 2: the rectangle runs from (2,
    // 32) to (198, 92).
    int topDiff = arrowSize;
    canvas.drawRoundRect(strokeWidth, topDiff + strokeWidth, width - strokeWidth,
        height - topDiff - strokeWidth, cornerRadius, cornerRadius, paint);
  }

  private void drawArrow(Canvas canvas, Paint paint, int strokeWidth) {
    Path path = new Path();
    switch (arrowDirection) {
      case 1://上  2下
        // Alignment 1 puts the apex at one fifth of the width, 2 at four fifths, and anything else
        // at half.
        if (arrowAlignment == 1) {
          path.moveTo(width / 5 - arrowSize + strokeWidth / 5, arrowSize + strokeWidth);
          path.lineTo(width / 5, strokeWidth / 2 + strokeWidth);
          path.lineTo(width / 5 + arrowSize - strokeWidth / 5, arrowSize + strokeWidth);
        } else if (arrowAlignment == 2) {
          path.moveTo(width - width / 5 - arrowSize + strokeWidth - strokeWidth / 5, arrowSize + strokeWidth);
          path.lineTo(width - width / 5, strokeWidth / 2 + strokeWidth);
          path.lineTo(width - width / 5 + arrowSize - strokeWidth - strokeWidth / 5, arrowSize + strokeWidth);
        } else {
          // Centred example with width 200, arrowSize 30 and inset 0: points (70, 30), (100, 0)
          // and (130, 30) form a triangle 60 wide and 30 tall, based on the body's top edge.
          path.moveTo(width / 2 - arrowSize + strokeWidth / 2, arrowSize + strokeWidth);
          path.lineTo(width / 2, strokeWidth / 2 + strokeWidth);
          path.lineTo(width / 2 + arrowSize - strokeWidth / 2, arrowSize + strokeWidth);
        }
        break;
      case 2:
        if (arrowAlignment == 1) {
          // For the arrow below, the base lies on the body's bottom edge at height - arrowSize -
          // inset, and the apex points toward the bottom of the view.
          path.moveTo(width / 5 - arrowSize + strokeWidth / 5,
              height - arrowSize - strokeWidth);
          path.lineTo(width / 5, height - strokeWidth - strokeWidth / 5);
          path.lineTo(width / 5 + arrowSize - strokeWidth / 5,
              height - arrowSize - strokeWidth);
        } else if (arrowAlignment == 2) {
          path.moveTo(width - width / 5 - arrowSize + strokeWidth / 5,
              height - arrowSize - strokeWidth);
          path.lineTo(width - width / 5, height - strokeWidth - strokeWidth / 5);
          path.lineTo(width - width / 5 + arrowSize - strokeWidth / 5,
              height - arrowSize - strokeWidth);
        } else {
          path.moveTo(width / 2 - arrowSize + strokeWidth / 2,
              height - arrowSize - strokeWidth);
          path.lineTo(width / 2, height - strokeWidth - strokeWidth / 2);
          path.lineTo(width / 2 + arrowSize - strokeWidth / 2,
              height - arrowSize - strokeWidth);
        }
        break;
      default:
        // Other directions return here before anything is drawn.
        return;
    }
    canvas.drawPath(path, paint);
  }

  private int getFontHeight() {
    Paint.FontMetrics fm = textPaint.getFontMetrics();
    // Line height is the distance from the ascent, which is negative, to the descent, rounded to
    // an int.
    return Math.round(fm.descent - fm.ascent);
  }

  private int getFontWidth() {
    // Measured with textPaint, whose text size was copied from getTextSize at construction.
    return (int) textPaint.measureText(getText().toString());
  }


  public void setBubbleColor(int color) {
    // Takes a color resource id rather than a color value, resolves it, and redraws.
    this.bgColor = ContextCompat.getColor(getContext(), color);
    invalidate();
  }
}
