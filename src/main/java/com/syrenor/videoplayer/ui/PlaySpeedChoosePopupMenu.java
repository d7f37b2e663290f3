/*
 * Keeps a vertical list of five playback-speed rows and highlights the one matching the current
 * speed. Both paths to a highlight, setSpeed through applySpeedStyle and a tap through onClick,
 * first call resetSpeedStyles to return every row to plain 15sp text, the normal color, no
 * background and default margins. They then restyle one row and set the top margin of the row
 * below it. A tap also stores the chosen speed, hides the menu and notifies the dismiss listener,
 * so the listener can read the new value through getMSpeed.
 */
package com.syrenor.videoplayer.ui;

import android.content.Context;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.syrenor.videoplayer.R;
import com.common.unit.ui.DensityUtil;

public final class PlaySpeedChoosePopupMenu extends LinearLayout implements View.OnClickListener { // 视频播放速度选择

    private TextView speed075View; // 0.75倍
    private TextView speedNormalView; // 正常倍数
    private TextView speed125View; // 1.25倍
    private TextView speed15View; // 1.5倍
    private TextView speed20View; // 2倍

    /**
     * applySpeedStyle matches this by exact float comparison against 0.75, 1.0, 1.25, 1.5 and 2.0,
     * so any other value highlights no row.
     */
    private float mSpeed = 1.0f; // 默认速度为1倍

    /**
     * Receives onDismiss after each tap; while it is null, taps only restyle, store and hide.
     */
    private DismissListener dismissListener;

    public PlaySpeedChoosePopupMenu(Context context, AttributeSet attrs) {
        super(context, attrs);

        initViews();
    }

    /**
     * Returns the speed as last written by onClick, setSpeed or setMSpeed.
     */
    public float getMSpeed() {
        return mSpeed;
    }

    /**
     * Stores the speed without touching the rows, so the highlight keeps showing the previous
     * choice until setSpeed or a tap restyles them.
     */
    public void setMSpeed(float speed) {
        this.mSpeed = speed;
    }

    /**
     * Stores the speed and restyles at once; unlike onClick it neither hides the menu nor notifies
     * the listener.
     */
    public void setSpeed(float speed){
        mSpeed = speed;
        applySpeedStyle();
    }

    /**
     * Inflates the row layout into this view and registers this view as click handler for each row
     * found; a row whose id is absent from the layout stays null and every later styling step
     * skips it.
     */
    private void initViews(){
        View view = View.inflate(getContext(), R.layout.video_player_speed_choose_layout, this);
        speed075View = (TextView) view.findViewById(R.id.speed_0_75);
        if(speed075View != null) {
            speed075View.setOnClickListener(this);
        }
        speedNormalView = (TextView) view.findViewById(R.id.speed_normal);
        if(speedNormalView != null){
            speedNormalView.setOnClickListener(this);
        }
        speed125View = (TextView) view.findViewById(R.id.speed_1_25);
        if(speed125View != null){
            speed125View.setOnClickListener(this);
        }
        speed15View = (TextView) view.findViewById(R.id.speed_1_5);
        if(speed15View != null){
            speed15View.setOnClickListener(this);
        }
        speed20View = (TextView) view.findViewById(R.id.speed_2_0);
        if(speed20View != null){
            speed20View.setOnClickListener(this);
        }
    }

    /**
     * Must begin with resetSpeedStyles, otherwise the previously selected row would keep its bold,
     * enlarged look and its reduced margins next to the new one.
     */
    private void applySpeedStyle(){
        resetSpeedStyles();
        // Each branch makes one row the selected one: selected color, fake bold, 18sp text and the
        // ripple background, then shrinks its top margin below the 24dp default and sets the next
        // row's top margin to 13dp.
        if(mSpeed == 0.75f){
            if(speed075View != null) {
                // Color and fake bold change the row's text paint directly, and resetSpeedStyles
                // turns them back before any other row is highlighted.
                speed075View.setTextColor(getContext().getResources().getColor(R.color.speed_choose_popup_select));
            }
            if(speed075View != null) {
                TextPaint speed075TextPaint = speed075View.getPaint();
                if(speed075TextPaint != null) {
                    speed075TextPaint.setFakeBoldText(true);
                }
            }
            if(speed075View != null) {
                // setTextSize with a plain float reads the value in sp, so 18 here and 15 in
                // resetSpeedStyles follow the user's font scale.
                speed075View.setTextSize(18.0f);
            }
            if(speed075View != null) {
                speed075View.setBackground(getContext().getDrawable(R.drawable.video_player_speed_ripple));
            }
            // For the first row the top margin drops from 24dp to 12dp, while the later rows use
            // 11.5dp; DensityUtil.dpToPx turns each dp value into pixels for the current screen.
            LayoutParams params = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.setMargins(0, DensityUtil.dpToPx(getContext(), 12.0f), 0, 0);
            if(speed075View != null) {
                speed075View.setLayoutParams(params);
            }
            // A fresh LayoutParams per view: calling setMargins on the object already given to the
            // row above would change that row too, since both views would hold the same instance.
            params = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.setMargins(0, DensityUtil.dpToPx(getContext(), 13.0f), 0, 0);
            if(speedNormalView != null) {
                speedNormalView.setLayoutParams(params);
            }
        }else if(mSpeed == 1.0f){
            if(speedNormalView != null) {
                speedNormalView.setTextColor(getContext().getResources().getColor(R.color.speed_choose_popup_select));
            }
            if(speedNormalView != null) {
                TextPaint speedNormalTextPaint = speedNormalView.getPaint();
                if(speedNormalTextPaint != null) {
                    speedNormalTextPaint.setFakeBoldText(true);
                }
            }
            if(speedNormalView != null) {
                speedNormalView.setTextSize(18.0f);
            }
            if(speedNormalView != null) {
                speedNormalView.setBackground(getContext().getDrawable(R.drawable.video_player_speed_ripple));
            }
            LayoutParams params = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.setMargins(0, DensityUtil.dpToPx(getContext(), 11.5f), 0, 0);
            if(speedNormalView != null) {
                speedNormalView.setLayoutParams(params);
            }
            params = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.setMargins(0, DensityUtil.dpToPx(getContext(), 13.0f), 0, 0);
            if(speed125View != null) {
                speed125View.setLayoutParams(params);
            }
        }else if(mSpeed == 1.25f){
            // Worked case for setSpeed(1.25f): after the reset every row has a 24dp top margin;
            // this branch sets the 1.25 row to 11.5dp and the 1.5 row to 13dp, while the 2x row
            // keeps 24dp above and 24dp below.
            if(speed125View != null) {
                speed125View.setTextColor(getContext().getResources().getColor(R.color.speed_choose_popup_select));
            }
            if(speed125View != null) {
                TextPaint speed125TextPaint = speed125View.getPaint();
                if (speed125TextPaint != null) {
                    speed125TextPaint.setFakeBoldText(true);
                }
            }
            if(speed125View != null) {
                speed125View.setTextSize(18.0f);
            }
            if(speed125View != null) {
                speed125View.setBackground(getContext().getDrawable(R.drawable.video_player_speed_ripple));
            }
            LayoutParams params = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.setMargins(0, DensityUtil.dpToPx(getContext(), 11.5f), 0, 0);
            if(speed125View != null) {
                speed125View.setLayoutParams(params);
            }
            params = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.setMargins(0, DensityUtil.dpToPx(getContext(), 13.0f), 0, 0);
            if(speed15View != null) {
                speed15View.setLayoutParams(params);
            }
        }else if(mSpeed == 1.5f){
            if(speed15View != null) {
                speed15View.setTextColor(getContext().getResources().getColor(R.color.speed_choose_popup_select));
            }
            if(speed15View != null) {
                TextPaint speed15TextPaint = speed15View.getPaint();
                if (speed15TextPaint != null) {
                    speed15TextPaint.setFakeBoldText(true);
                }
            }
            if(speed15View != null) {
                speed15View.setTextSize(18.0f);
            }
            if(speed15View != null) {
                speed15View.setBackground(getContext().getDrawable(R.drawable.video_player_speed_ripple));
            }
            LayoutParams params = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.setMargins(0, DensityUtil.dpToPx(getContext(), 11.5f), 0, 0);
            if(speed15View != null) {
                speed15View.setLayoutParams(params);
            }
            params = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // The 2x row is last, so as the neighbour it drops to a 13dp top margin but keeps the
            // 24dp bottom margin that resetSpeedStyles gives it.
            params.setMargins(0, DensityUtil.dpToPx(getContext(), 13.0f), 0, DensityUtil.dpToPx(getContext(), 24.0f));
            if(speed20View != null) {
                speed20View.setLayoutParams(params);
            }
        }else if(mSpeed == 2.0f){
            if(speed20View != null) {
                speed20View.setTextColor(getContext().getResources().getColor(R.color.speed_choose_popup_select));
            }
            if(speed20View != null) {
                TextPaint speed20TextPaint = speed20View.getPaint();
                if (speed20TextPaint != null) {
                    speed20TextPaint.setFakeBoldText(true);
                }
            }
            if(speed20View != null) {
                speed20View.setTextSize(18.0f);
            }
            if(speed20View != null) {
                speed20View.setBackground(getContext().getDrawable(R.drawable.video_player_speed_ripple));
            }
            LayoutParams params = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // With the 2x row selected there is no row below, so its own bottom margin drops from
            // 24dp to 13dp along with the 11.5dp top margin.
            params.setMargins(0, DensityUtil.dpToPx(getContext(), 11.5f), 0, DensityUtil.dpToPx(getContext(), 13.0f));
            if(speed20View != null) {
                speed20View.setLayoutParams(params);
            }
        }
    }

    /**
     * Handles a tap on any of the five rows, which all share this listener; the tapped view's id
     * picks the branch.
     */
    @Override
    public void onClick(View v) {
        // Clears the old highlight before the tapped row is restyled; the styling in each branch
        // matches that of applySpeedStyle for the same speed.
        resetSpeedStyles();
        // If the id matches none of the five rows, no row is highlighted and mSpeed stays
        // unchanged, yet the menu still hides and the listener still fires.
        if(v.getId() == R.id.speed_0_75){
            if(speed075View != null) {
                speed075View.setTextColor(getContext().getResources().getColor(R.color.speed_choose_popup_select));
            }
            if(speed075View != null) {
                TextPaint speed075TextPaint = speed075View.getPaint();
                if(speed075TextPaint != null) {
                    speed075TextPaint.setFakeBoldText(true);
                }
            }
            if(speed075View != null) {
                speed075View.setTextSize(18.0f);
            }
            if(speed075View != null) {
                speed075View.setBackground(getContext().getDrawable(R.drawable.video_player_speed_ripple));
            }
            LayoutParams params = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.setMargins(0, DensityUtil.dpToPx(getContext(), 12.0f), 0, 0);
            if(speed075View != null) {
                speed075View.setLayoutParams(params);
            }
            params = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.setMargins(0, DensityUtil.dpToPx(getContext(), 13.0f), 0, 0);
            if(speedNormalView != null) {
                speedNormalView.setLayoutParams(params);
            }
            // The speed is stored after styling but before the dismiss callback below, so
            // onDismiss sees the new value.
            mSpeed = 0.75f;
        }else if(v.getId() == R.id.speed_normal){
            if(speedNormalView != null) {
                speedNormalView.setTextColor(getContext().getResources().getColor(R.color.speed_choose_popup_select));
            }
            if(speedNormalView != null) {
                TextPaint speedNormalTextPaint = speedNormalView.getPaint();
                if(speedNormalTextPaint != null) {
                    speedNormalTextPaint.setFakeBoldText(true);
                }
            }
            if(speedNormalView != null) {
                speedNormalView.setTextSize(18.0f);
            }
            if(speedNormalView != null) {
                speedNormalView.setBackground(getContext().getDrawable(R.drawable.video_player_speed_ripple));
            }
            LayoutParams params = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.setMargins(0, DensityUtil.dpToPx(getContext(), 11.5f), 0, 0);
            if(speedNormalView != null) {
                speedNormalView.setLayoutParams(params);
            }
            params = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.setMargins(0, DensityUtil.dpToPx(getContext(), 13.0f), 0, 0);
            if(speed125View != null) {
                speed125View.setLayoutParams(params);
            }
            mSpeed = 1.0f;
        }else if(v.getId() == R.id.speed_1_25){
            if(speed125View != null) {
                speed125View.setTextColor(getContext().getResources().getColor(R.color.speed_choose_popup_select));
            }
            if(speed125View != null) {
                TextPaint speed125TextPaint = speed125View.getPaint();
                if (speed125TextPaint != null) {
                    speed125TextPaint.setFakeBoldText(true);
                }
            }
            if(speed125View != null) {
                speed125View.setTextSize(18.0f);
            }
            if(speed125View != null) {
                speed125View.setBackground(getContext().getDrawable(R.drawable.video_player_speed_ripple));
            }
            LayoutParams params = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.setMargins(0, DensityUtil.dpToPx(getContext(), 11.5f), 0, 0);
            if(speed125View != null) {
                speed125View.setLayoutParams(params);
            }
            params = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.setMargins(0, DensityUtil.dpToPx(getContext(), 13.0f), 0, 0);
            if(speed15View != null) {
                speed15View.setLayoutParams(params);
            }
            mSpeed = 1.25f;
        }else if(v.getId() == R.id.speed_1_5){
            if(speed15View != null) {
                speed15View.setTextColor(getContext().getResources().getColor(R.color.speed_choose_popup_select));
            }
            if(speed15View != null) {
                TextPaint speed15TextPaint = speed15View.getPaint();
                if (speed15TextPaint != null) {
                    speed15TextPaint.setFakeBoldText(true);
                }
            }
            if(speed15View != null) {
                speed15View.setTextSize(18.0f);
            }
            if(speed15View != null) {
                speed15View.setBackground(getContext().getDrawable(R.drawable.video_player_speed_ripple));
            }
            LayoutParams params = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.setMargins(0, DensityUtil.dpToPx(getContext(), 11.5f), 0, 0);
            if(speed15View != null) {
                speed15View.setLayoutParams(params);
            }
            params = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.setMargins(0, DensityUtil.dpToPx(getContext(), 13.0f), 0, DensityUtil.dpToPx(getContext(), 24.0f));
            if(speed20View != null) {
                speed20View.setLayoutParams(params);
            }
            mSpeed = 1.5f;
        }else if(v.getId() == R.id.speed_2_0){
            if(speed20View != null) {
                speed20View.setTextColor(getContext().getResources().getColor(R.color.speed_choose_popup_select));
            }
            if(speed20View != null) {
                TextPaint speed20TextPaint = speed20View.getPaint();
                if (speed20TextPaint != null) {
                    speed20TextPaint.setFakeBoldText(true);
                }
            }
            if(speed20View != null) {
                speed20View.setTextSize(18.0f);
            }
            if(speed20View != null) {
                speed20View.setBackground(getContext().getDrawable(R.drawable.video_player_speed_ripple));
            }
            LayoutParams params = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.setMargins(0, DensityUtil.dpToPx(getContext(), 11.5f), 0, DensityUtil.dpToPx(getContext(), 13.0f));
            if(speed20View != null) {
                speed20View.setLayoutParams(params);
            }
            mSpeed = 2.0f;
        }
        // GONE rather than INVISIBLE, so the menu also gives up its space in the parent; this
        // happens after every tap, whether or not the id matched.
        setVisibility(View.GONE);

        // Optional callback; with no listener set the tap only restyles, stores and hides.
        if(dismissListener != null){
            dismissListener.onDismiss();
        }
    }

    /**
     * Replaces any earlier listener; passing null turns the callback off.
     */
    public void setOnDismissListener(DismissListener dismissListener){
        this.dismissListener = dismissListener;
    }

    /*
     * 重置速度style
     */
    private void resetSpeedStyles(){
        // Returns all five rows to the unselected look: 15sp size, the normal color, fake bold
        // off, no background and a 24dp top margin; each step is skipped for a row that was not
        // found.
        if(speed075View != null) {
            speed075View.setTextSize(15.0f);
        }
        if(speed075View != null) {
            speed075View.setTextColor(getContext().getResources().getColor(R.color.speed_choose_popup_normal));
        }
        if(speed075View != null) {
            TextPaint speed075TextPaint = speed075View.getPaint();
            if(speed075TextPaint != null) {
                speed075TextPaint.setFakeBoldText(false);
            }
        }
        if(speed075View != null) {
            speed075View.setBackground(null);
        }
        // A new LayoutParams for each row so no two views share a margin object; a later
        // setMargins call would otherwise change the earlier row as well.
        LayoutParams params = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.setMargins(0, DensityUtil.dpToPx(getContext(), 24.0f), 0, 0);
        if(speed075View != null) {
            speed075View.setLayoutParams(params);
        }

        if(speedNormalView != null) {
            speedNormalView.setTextSize(15.0f);
        }
        if(speedNormalView != null) {
            speedNormalView.setTextColor(getContext().getResources().getColor(R.color.speed_choose_popup_normal));
        }
        if(speedNormalView != null) {
            TextPaint speedNormalTextPaint = speedNormalView.getPaint();
            if(speedNormalTextPaint != null) {
                speedNormalTextPaint.setFakeBoldText(false);
            }
        }
        if(speedNormalView != null) {
            speedNormalView.setBackground(null);
        }
        params = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.setMargins(0, DensityUtil.dpToPx(getContext(), 24.0f), 0, 0);
        if(speedNormalView != null) {
            speedNormalView.setLayoutParams(params);
        }

        if(speed125View != null) {
            speed125View.setTextSize(15.0f);
        }
        if(speed125View != null) {
            speed125View.setTextColor(getContext().getResources().getColor(R.color.speed_choose_popup_normal));
        }
        if(speed125View != null) {
            TextPaint speed125TextPaint = speed125View.getPaint();
            if(speed125TextPaint != null) {
                speed125TextPaint.setFakeBoldText(false);
            }
        }
        if(speed125View != null) {
            speed125View.setBackground(null);
        }
        params = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.setMargins(0, DensityUtil.dpToPx(getContext(), 24.0f), 0, 0);
        if(speed125View != null) {
            speed125View.setLayoutParams(params);
        }

        if(speed15View != null) {
            speed15View.setTextSize(15.0f);
        }
        if(speed15View != null) {
            speed15View.setTextColor(getContext().getResources().getColor(R.color.speed_choose_popup_normal));
        }
        if(speed15View != null) {
            TextPaint speed15TextPaint = speed15View.getPaint();
            if(speed15TextPaint != null) {
                speed15TextPaint.setFakeBoldText(false);
            }
        }
        if(speed15View != null) {
            speed15View.setBackground(null);
        }
        params = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.setMargins(0, DensityUtil.dpToPx(getContext(), 24.0f), 0, 0);
        if(speed15View != null) {
            speed15View.setLayoutParams(params);
        }

        if(speed20View != null) {
            speed20View.setTextSize(15.0f);
        }
        if(speed20View != null) {
            speed20View.setTextColor(getContext().getResources().getColor(R.color.speed_choose_popup_normal));
        }
        if(speed20View != null) {
            TextPaint speed20TextPaint = speed20View.getPaint();
            if(speed20TextPaint != null) {
                speed20TextPaint.setFakeBoldText(false);
            }
        }
        if(speed20View != null) {
            speed20View.setBackground(null);
        }
        params = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Only the last row, 2x, also gets a 24dp bottom margin, which stays when the 1.5 row is
        // chosen and drops to 13dp when the 2x row itself is chosen.
        params.setMargins(0, DensityUtil.dpToPx(getContext(), 24.0f), 0, DensityUtil.dpToPx(getContext(), 24.0f));
        if(speed20View != null) {
            speed20View.setLayoutParams(params);
        }
    }
}
