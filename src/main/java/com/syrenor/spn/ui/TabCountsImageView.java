/*
 * An image view for the tab button that draws a number badge over its icon. The badge comes from a
 * strip bitmap split into 20 equal cells. The cell for the current count is copied onto the canvas
 * near the center, with different offsets in traceless mode and for two-digit counts. updateTheme
 * picks the icon and strip for day or night and redraws; setText changes the count and redraws.
 */
package com.syrenor.spn.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.syrenor.util.DisplayUtils;
import com.syrenor.spn.mode.PrivateModeSwitch;

import free.speedvpn.video.downloader.R;

public final class TabCountsImageView extends ImageView {

    private Bitmap tagBitmap;
    private int count;
    private int tintColor;
    private Paint paint;
    private int red, green, blue, alpha;
    private boolean night;
    private boolean traceless;

    public TabCountsImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        // Starting at 1 means the first cell of the strip is drawn until a count is set.
        count = 1;

        Paint paint = new Paint();
        paint.setStyle(Paint.Style.FILL);
        paint.setAntiAlias(true);

        this.paint = paint;

        tintColor = getResources().getColor(R.color.home_bottom_btn_ripple_color);
        red = Color.red(tintColor);
        green = Color.green(tintColor);
        blue = Color.blue(tintColor);
        alpha = Color.alpha(tintColor);

        updateTheme(false);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        drawCount(canvas);
    }

    private void drawCount(Canvas canvas) {
        // By default the badge sits 8dp left of center and 5dp above it; counts of 10 or more move
        // it to 5.5dp left of center.
        int tagLeft = (int) (getWidth() / 2f - DisplayUtils.dpToPx(getContext(), 8f));
        int tagTop = (int) (getHeight() / 2f - DisplayUtils.dpToPx(getContext(), 5));
        if (count >= 10) {
            tagLeft = (int) (getWidth() / 2f - DisplayUtils.dpToPx(getContext(), 5.5f));
        }
        if(traceless){
            // In traceless mode the badge moves right of center and 2dp below it.
            tagLeft = (int) (getWidth() / 2f + DisplayUtils.dpToPx(getContext(), 0f));
            tagTop =  (int) (getHeight() / 2f + DisplayUtils.dpToPx(getContext(), 2));
            if (count >= 10) {
                tagLeft = (int) (getWidth() / 2f + DisplayUtils.dpToPx(getContext(), 1f));
            }
        }

        final int total = 15;
        // Counts above 15 are clamped and written back to the field, so the badge never goes past
        // the 15th cell.
        if (count > total) {
            count = total;
        }
        if (tagBitmap != null) {
            // 数字图横向分为 20 格，按 count 截取对应的一格
            int startX = (int) (tagBitmap.getWidth() / 20f * (count - 1));
            Rect src = new Rect(startX, 0, startX + tagBitmap.getWidth() / 20, tagBitmap.getHeight());
            // The destination is one cell's size at (tagLeft, tagTop), so the badge is drawn
            // unscaled.
            Rect dst = new Rect(tagLeft, tagTop, tagLeft + tagBitmap.getWidth() / 20, tagTop + tagBitmap.getHeight());
            canvas.drawBitmap(tagBitmap, src, dst, null);
        }
    }

    public final void setTraceless(boolean traceless) {
        this.traceless = traceless;
        // Reapplies the stored day or night state, so the icon switches to match the traceless
        // flag.
        updateTheme(night);
    }

    public final void setText(int count) {
        this.count = count;
        invalidate();
    }

    public final void updateTheme(boolean isNight) {
        this.night = isNight;
        if(traceless){
            setImageResource(isNight ? R.drawable.menubar_notrace_day : R.drawable.menubar_notrace_day);
        }else{
            setImageResource(PrivateModeSwitch.Companion.getInstance().isEnabled() ? -1 : isNight ? R.drawable.adc_icon_tabs_dark : R.drawable.adc_icon_tabs);
        }
        tintColor = getResources().getColor(R.color.home_bottom_btn_ripple_color);
        // The strip is decoded again on every theme update.
        tagBitmap = isNight ? BitmapFactory.decodeResource(getResources(), R.drawable.home_toolbar_tag_number_n) : BitmapFactory.decodeResource(getResources(), R.drawable.home_toolbar_tag_number_d);
        red = Color.red(tintColor);
        green = Color.green(tintColor);
        blue = Color.blue(tintColor);
        alpha = Color.alpha(tintColor);

        invalidate();
    }
}
