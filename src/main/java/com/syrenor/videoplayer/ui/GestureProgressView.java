/*
 * Shows a seek readout while a gesture drags the position: a direction icon, selected for backward
 * movement, and a text with either a target time or a seconds delta. updateProgress compares each
 * percentage with the one kept from its previous call to set the icon, then formats the time;
 * showSeekDelta sets both from its arguments and leaves the kept percentage alone.
 */
package com.syrenor.videoplayer.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.syrenor.videoplayer.R;
import com.syrenor.videoplayer.util.TimeFormatter;

/**
 * 显示手势快进、快后退进度
 */
public class GestureProgressView extends RelativeLayout{
	
	/**
	 * Starts at -1, so a first update with any progress from 0 upward counts as forward and clears
	 * the icon's selected state.
	 */
	private int currentProgress = -1;
	
	private ImageView directionLogo;
	private TextView timeText;
	
	public GestureProgressView(Context context) {
		super(context);
		init(context);
	}
	
	private void init(Context context){
		LayoutInflater inflater = (LayoutInflater) context.getSystemService( Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.news_video_player_ges_progress, this);
		this.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
		
		timeText = (TextView)this.findViewById(R.id.v_ges_current_time);
		directionLogo = (ImageView)this.findViewById(R.id.v_ges_direction_logo);
	}
	
	/**
	 * 更新进度
	 * @param currentProgress 当前进度
	 * @param duration 视频时长
	 */
	public void updateProgress(int currentProgress, int duration, int seconds){
		if(this.currentProgress != currentProgress){
			if(currentProgress > this.currentProgress){
				directionLogo.setSelected(false);
			}else if(currentProgress < this.currentProgress){
				directionLogo.setSelected(true);
			}
		}
		// Integer math truncates toward zero before formatting, e.g. duration 200000 at progress
		// 25 gives 200000 * 25 / 100 = 50000.
		String progressText = TimeFormatter.formatDuration(duration * currentProgress / 100);
		timeText.setText(progressText);
		
		this.currentProgress = currentProgress;
	}
	
	public void showSeekDelta(boolean seekDirection, int seconds){
		directionLogo.setSelected(!seekDirection);
		timeText.setText((seconds) + "s");
	}

}
