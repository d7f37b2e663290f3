/*
 * Lets the user choose a reading text size with a ten-step seek bar, previews it on a demo text
 * and stores it in AppPreferences. onCreate reads the stored size and derives three things from
 * it: the seek bar position, the percent label and the preview size. It then attaches a listener
 * that recomputes the label and preview on every move, but writes the new size only when a touch
 * ends. The stored size is 90 plus 10 per step, so progress 0..9 maps to stored 90..180, labels
 * 10%..100% and preview sizes 13..22 sp.
 */
package com.syrenor.spn.activity;

import android.os.Bundle;
import android.util.TypedValue;
import android.widget.SeekBar;
import android.widget.TextView;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

import com.syrenor.process.BaseSplashActivity;
import com.syrenor.spn.event.AppPreferences;
import com.syrenor.spn.ui.TitleLayout;

import free.speedvpn.video.downloader.R;

public final class SpnFontSizeActivity extends BaseSplashActivity {
    /**
     * Single shared instance of the Companion holder, which has no members of its own; the marker
     * constructor only delegates to the private one.
     */
    public static final SpnFontSizeActivity.Companion Companion = new SpnFontSizeActivity.Companion((DefaultConstructorMarker)null);
    /**
     * Stored size that corresponds to seek bar progress 0; each step adds 10 to it.
     */
    private static final int FONT_SIZE_BASE = 90;
    /**
     * Highest seek bar progress, giving ten positions from 0 to 9.
     */
    private static final int FONT_SIZE_MAX_PROGRESS = 9;

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }

    /**
     * Exposes the stored size for progress 0, the same base that onCreate and the listener use.
     */
    public static final int getFontSizeBase() {
        return FONT_SIZE_BASE;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Back action handed to the title bar as a Kotlin Function0; invoking it closes this
        // screen and returns Unit, as that interface requires.
        class BackClickAction extends Lambda implements Function0 {
            @Override
            public Object invoke() {
                this.finishActivity();
                return Unit.INSTANCE;
            }

            public final void finishActivity() {
                SpnFontSizeActivity.this.finish();
            }

            BackClickAction() {
                super(0);
            }
        }

        super.onCreate(savedInstanceState);
        // The preview size set below is 4 plus a tenth of the stored size in integer division, so
        // stored 100 gives 14 sp.
        this.setContentView(R.layout.activity_setting_font_size);
        ((TitleLayout)this.findViewById(R.id.title_bar)).setTitle(this.getResources().getString(R.string.setting_font));
        ((TitleLayout)this.findViewById(R.id.title_bar)).setBackClickListener((Function0)(new BackClickAction()));
        ((TextView)this.findViewById(R.id.font_demo_text_tv)).setTextSize(TypedValue.COMPLEX_UNIT_SP, (float)(4.0F + AppPreferences.INSTANCE.getTextSizeFloat() / (float)10));
        SeekBar adjustBar = (SeekBar)this.findViewById(R.id.font_adjust_seekbar);
        Intrinsics.checkExpressionValueIsNotNull(adjustBar, "font_adjust_seekbar");
        // Ten positions, 0..9; the listener turns progress p into the label (p+1)*10 percent.
        adjustBar.setMax(FONT_SIZE_MAX_PROGRESS);
        adjustBar = (SeekBar)this.findViewById(R.id.font_adjust_seekbar);
        Intrinsics.checkExpressionValueIsNotNull(adjustBar, "font_adjust_seekbar");
        // Each seek bar step stands for 10 size units above the base size
        adjustBar.setProgress((AppPreferences.INSTANCE.getTextSizeFloat() - FONT_SIZE_BASE) / 10);
        adjustBar = (SeekBar)this.findViewById(R.id.font_adjust_seekbar);
        Intrinsics.checkExpressionValueIsNotNull(adjustBar, "font_adjust_seekbar");
        // Starts with the idle thumb; the listener switches to the pressed drawable while a touch
        // lasts.
        adjustBar.setThumb(this.getDrawable(R.drawable.abc_slider_d));
        // Percent label from the stored size: stored 100 gives 100 - 90 + 10 = 20, shown as "20%",
        // the same text onProgressChanged shows for progress 1.
        String sizeValue = String.valueOf(AppPreferences.INSTANCE.getTextSizeFloat() - FONT_SIZE_BASE + 10);
        String percentText = sizeValue + "%";
        TextView valueView = (TextView)this.findViewById(R.id.font_setting_seek_bar_value);
        Intrinsics.checkExpressionValueIsNotNull(valueView, "font_setting_seek_bar_value");
        valueView.setText((CharSequence)percentText);
        // A label value of 20 (stored 100, progress 1) gets the default-size caption, and every
        // other value gets the plain caption. setProgress ran before the listener below was
        // attached, so no callback fired and these labels have to be set here.
        if(AppPreferences.INSTANCE.getTextSizeFloat() - FONT_SIZE_BASE + 10 == 20) {
            ((TextView)this.findViewById(R.id.font_default_laber_tv)).setText(R.string.setting_font_size_default);
        } else {
            ((TextView)this.findViewById(R.id.font_default_laber_tv)).setText(R.string.setting_font_size);
        }

        ((SeekBar)this.findViewById(R.id.font_adjust_seekbar)).setOnSeekBarChangeListener((SeekBar.OnSeekBarChangeListener)(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Updates the label and preview live but stores nothing; the size is saved only in
                // onStopTrackingTouch. The preview is 4 + progress + 9, so progress 1 gives 14 sp,
                // the same result onCreate computes for stored 100.
                Intrinsics.checkParameterIsNotNull(seekBar, "seekBar");
                // Progress 3 gives "40%".
                String percentText = String.valueOf((progress + 1) * 10) + "%";
                TextView valueView = (TextView)SpnFontSizeActivity.this.findViewById(R.id.font_setting_seek_bar_value);
                Intrinsics.checkExpressionValueIsNotNull(valueView, "font_setting_seek_bar_value");
                valueView.setText((CharSequence)percentText);
                // Progress 1 is the position of stored size 100, which onCreate also marks as the
                // default.
                if(progress + 1 == 2) {
                    ((TextView)SpnFontSizeActivity.this.findViewById(R.id.font_default_laber_tv)).setText(R.string.setting_font_size_default);
                } else {
                    ((TextView)SpnFontSizeActivity.this.findViewById(R.id.font_default_laber_tv)).setText(R.string.setting_font_size);
                }

                ((TextView)SpnFontSizeActivity.this.findViewById(R.id.font_demo_text_tv)).setTextSize(TypedValue.COMPLEX_UNIT_SP, (float)(4 + progress + FONT_SIZE_BASE / 10));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                Intrinsics.checkParameterIsNotNull(seekBar, "seekBar");
                SeekBar adjustBar = (SeekBar)SpnFontSizeActivity.this.findViewById(R.id.font_adjust_seekbar);
                Intrinsics.checkExpressionValueIsNotNull(adjustBar, "font_adjust_seekbar");
                // Shows the pressed thumb for as long as the finger is down.
                adjustBar.setThumb(SpnFontSizeActivity.this.getDrawable(R.drawable.abc_slider_press_d));
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                Intrinsics.checkParameterIsNotNull(seekBar, "seekBar");
                SeekBar adjustBar = (SeekBar)SpnFontSizeActivity.this.findViewById(R.id.font_adjust_seekbar);
                Intrinsics.checkExpressionValueIsNotNull(adjustBar, "font_adjust_seekbar");
                adjustBar.setThumb(SpnFontSizeActivity.this.getDrawable(R.drawable.abc_slider_d));
                AppPreferences preferences = AppPreferences.INSTANCE;
                int base = FONT_SIZE_BASE;
                SeekBar progressBar = (SeekBar)SpnFontSizeActivity.this.findViewById(R.id.font_adjust_seekbar);
                Intrinsics.checkExpressionValueIsNotNull(progressBar, "font_adjust_seekbar");
                // Stores 90 + progress * 10, so progress 3 stores 120, which onCreate turns back
                // into progress 3 and "40%" the next time the screen opens.
                preferences.setTextSizeFloat(base + progressBar.getProgress() * 10);
            }
        }));
    }

    @Override
    protected void onResume() {
        super.onResume();
        ((SeekBar)this.findViewById(R.id.font_adjust_seekbar)).requestLayout();
    }
}
