/*
 * Shows a 120dp square loading dialog at the center of the screen, with a transparent window
 * background, a frame-animation spinner and an optional message taken from the "text" argument.
 * onViewCreated binds the views and places the spinner layout, onResume starts the animation on
 * the first resume only, and onDestroy stops it and notifies the CloseListener.
 */
package com.calmeto.main.details;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.common.unit.DebugConfig;

import free.speedvpn.video.downloader.R;

public class LoadingDialogFragment extends DialogFragment {
	private TextView messageView;
	private ImageView progressImage;
	/**
	 * Top margin in pixels for the spinner layout; zero or negative (0 by default) centers the
	 * layout instead.
	 */
	private int marginTop;
	private CloseListener closeListener;
	/**
	 * Made visible on the first resume, but only when it is non-null.
	 */
	private ImageView loadingIcon;

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		DebugConfig.log("200713p-LoadingDialogFragment-onCreate-01->");
		super.onCreate(savedInstanceState);
		setStyle(DialogFragment.STYLE_NO_FRAME, R.style.CustomDialog);
	}
	/**
	 * Runs once the dialog's window exists; the window ends up as a fixed 120dp square.
	 */
	@Override
	public void onStart() {
		DebugConfig.log("200713p-LoadingDialogFragment-onStart-01->");
		super.onStart();

		Dialog dialog = getDialog();
		Window window = dialog.getWindow();
		
		window.setGravity(Gravity.CENTER);
		window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

		DisplayMetrics dm = new DisplayMetrics();
		WindowManager wm = (WindowManager)getContext().getApplicationContext().getSystemService(getContext().WINDOW_SERVICE);
		wm.getDefaultDisplay().getMetrics(dm);
		WindowManager.LayoutParams contentParams = window.getAttributes();
		contentParams.width = dm.widthPixels;
		contentParams.height = dm.heightPixels;

		contentParams.width = this.getResources().getDimensionPixelSize(R.dimen.dimen_120dp);
		contentParams.height = this.getResources().getDimensionPixelSize(R.dimen.dimen_120dp);
		window.setAttributes(contentParams);
	}
	/**
	 * Sets the animation-list drawable and starts it. The cast requires progress_loading_anim to
	 * be an AnimationDrawable; a null view is skipped.
	 */
	private void startLoadingAnimation(ImageView loadingIcon) {
		if (loadingIcon != null) {
			loadingIcon.setImageResource(R.drawable.progress_loading_anim);
			final AnimationDrawable loadingAnimation = (AnimationDrawable) loadingIcon.getDrawable();
			loadingAnimation.start();
		}
	}

	/**
	 * Sets the same drawable again and stops it; onDestroy calls this inside try so a failure here
	 * cannot skip the rest of destruction.
	 */
	private void stopLoadingAnimation(ImageView loadingIcon) {
		if (loadingIcon != null) {
			loadingIcon.setImageResource(R.drawable.progress_loading_anim);
			final AnimationDrawable loadingAnimation = (AnimationDrawable) loadingIcon.getDrawable();
			loadingAnimation.stop();
		}
	}

	/**
	 * Limits the animation start to the first onResume, so a later resume does not restart it.
	 */
	boolean firstResume = true;
	@Override
	public void onResume() {
		DebugConfig.log("200713p-LoadingDialogFragment-onResume-01->");
		super.onResume();
		if(firstResume){
			firstResume = false;
			startLoadingAnimation(progressImage);
			if (loadingIcon != null) {
				loadingIcon.setVisibility(View.VISIBLE);
			}
		}
	}

	@Nullable
	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.loading_dialog, container, false);
		return view;
	}

	@Override
	public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
		DebugConfig.log("200713p-ListDownDialogFragment-onViewCreated-01->");
		super.onViewCreated(view, savedInstanceState);

		messageView = view.findViewById(R.id.tv_text);

		if(getArguments() != null){
			String text = getArguments().getString("text", "");
			// A missing or empty "text" argument keeps the message defined in the layout.
			if(text != null && !text.equals("")){
				messageView.setText(text);
			}
		}
		progressImage = view.findViewById(R.id.pbLoading);
		RelativeLayout rlLoadingIcon = view.findViewById(R.id.pbLoading_layout);

		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) rlLoadingIcon.getLayoutParams();
		// The cast requires pbLoading_layout's parent to be a RelativeLayout.
		if(marginTop > 0) {
			params.setMargins(0, marginTop, 0, 0);
		}else{
			// -1 is RelativeLayout.TRUE, so the rule turns CENTER_IN_PARENT on.
			params.addRule(RelativeLayout.CENTER_IN_PARENT, -1);
		}
		rlLoadingIcon.setLayoutParams(params);
	}
	@Override
	public void show(@NonNull FragmentManager manager, @Nullable String tag) {
		try {
			// Tag by instance so the same dialog is not added twice
			if (!this.isAdded()) {
				// The caller's tag is replaced by this instance's toString(), so showing the same
				// instance again finds the existing tag and adds nothing; the commit allows state
				// loss.
				tag = "" + this;
				if (manager.findFragmentByTag(tag) == null) {
					FragmentTransaction ft = manager.beginTransaction();
					ft.add(this, tag);
					ft.commitAllowingStateLoss();
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * Stops the animation, then calls closeListener. Exceptions are caught so that super.onDestroy
	 * always runs.
	 */
	@Override
	public void onDestroy() {

		try{
			stopLoadingAnimation(progressImage);
			if(closeListener != null){
				closeListener.close();
			}
		}catch (Exception e){
			e.printStackTrace();
		}
		super.onDestroy();
	}

	/**
	 * Called from onDestroy, once per destruction of the fragment.
	 */
	public interface CloseListener{
		public void close();
	}
}
