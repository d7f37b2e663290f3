/*
 * Shows a full-width, 48dp strip pinned to the bottom of the screen, with a looping progress bar,
 * while a background AnalysisThread is started for the "videoId" argument. The lifecycle sets the
 * order: onCreate schedules a 45 s timeout on the handler, onViewCreated checks the id and starts
 * the thread, and onResume starts the bar animation. The close button and any key release both go
 * through cancelAnalysis. The volatile cancelled flag is set on every exit path: close, key
 * release or timeout. onDestroy interrupts the thread, drops the handler's pending callbacks and
 * cancels the animator.
 */
package com.calmeto.main.details;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.DecelerateInterpolator;
import android.widget.SeekBar;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.syrenor.spn.download.ui.DownloadParam;
import com.syrenor.spn.downwebvideo.WebDownloadDialog;
import com.syrenor.spn.ui.ToastHelper;
import com.common.unit.AnalyticsReporter;
import com.common.unit.CancellableAnimator;
import com.common.unit.DebugConfig;
import com.common.unit.GuardedHandler;
import com.calmeto.main.util2.AppUtil;
import com.calmeto.main.start.DvbApplication;

import free.speedvpn.video.downloader.R;

import java.lang.ref.WeakReference;

public class ListDownDialogFragment extends DialogFragment{

    /**
     * Runs the timeout runnable and is handed to the thread. onDestroy blocks it and sets it to
     * null, so code that runs after destruction finds it null.
     */
    private GuardedHandler handler = new GuardedHandler();
    /**
     * Starts empty and is replaced by the "videoId" argument; if it is still empty in
     * onViewCreated, the dialog dismisses itself.
     */
    private String videoId = "";
    private WebDownloadDialog.DownloadCallback downloadListener;
    private ResultCallback resultCallback;
    /**
     * The thread captures this when startAnalysis runs from onViewCreated, so setAnalysisCallback
     * must be called before the view is created for the thread to receive it.
     */
    private AnalysisCallback analysisCallback;
    /**
     * Sent as the "type" parameter of each analytics event; it is kept non-null so those calls
     * always get a string.
     */
    private String from = "";

    public ListDownDialogFragment(){

    }

    /**
     * A fragment re-created by the system goes through the no-argument constructor, so after
     * re-creation from is empty.
     */
    public ListDownDialogFragment(String from){
        this.from = from;
        if(from == null){
            this.from = "";
        }
    }

    /**
     * Returns a BackKeyDialog so that key events reach cancelAnalysis instead of the default back
     * handling.
     */
    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        DebugConfig.log("200713p-ListDownDialogFragment-onCreateDialog-01->");
        return new BackKeyDialog(requireActivity(),getTheme());
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        DebugConfig.log("200713p-ListDownDialogFragment-onCreate-01->");
        super.onCreate(savedInstanceState);
        // Set here because the style and theme are read when onCreateDialog builds the dialog,
        // which happens after onCreate.
        setStyle(DialogFragment.STYLE_NO_FRAME, R.style.DialogFullTransparentAddUp);

        // Give up when the analysis takes too long
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Fires TIME_OUT ms (45 000) after onCreate unless onDestroy has already removed
                // it; cancelled is set before dismissing so any code that polls the flag sees the
                // timeout.
                DebugConfig.log("ListDownDialogFragment-asyncAnalysisVideoUrl- time out fail->");
                ToastHelper.showMessageById(DvbApplication.getContext(), R.string.analysisFail);
                cancelled = true;
                dismissAllowingStateLoss();
            }
        }, TIME_OUT);
    }

    @Override
    public void onStart() {
        DebugConfig.log("200713p-ListDownDialogFragment-onStart-01->");
        super.onStart();
        Dialog dialog = getDialog();
        Window window = dialog.getWindow();
        // Window attributes are applied in onStart, where the dialog's window already exists: full
        // display width in pixels, fixed 48dp height, bottom gravity.
        window.setGravity(Gravity.BOTTOM);
        window.setWindowAnimations(R.style.AnimaDialogAdd);
        DisplayMetrics dm = new DisplayMetrics();
        WindowManager wm = (WindowManager)getContext().getApplicationContext().getSystemService(getContext().WINDOW_SERVICE);
        wm.getDefaultDisplay().getMetrics(dm);
        WindowManager.LayoutParams contentParams = window.getAttributes();
        contentParams.width = dm.widthPixels;
        contentParams.height = this.getResources().getDimensionPixelSize(R.dimen.dimen_48dp);
        window.setAttributes(contentParams);
    }

    /**
     * Length of one progress sweep in milliseconds.
     */
    int animDuration = 2200;
    /**
     * Animates 0 to 1; onDestroy sets its cancelled flag before cancel(), so an update delivered
     * during cancellation leaves the seek bar alone.
     */
    CancellableAnimator progressAnimator = CancellableAnimator.createWithValues(0f, 1f);
    /**
     * Keeps a second onResume from adding the listeners again and restarting the animation.
     */
    boolean analysisStarted = false;

    @Override
    public void onResume() {
        DebugConfig.log("200713p-ListDownDialogFragment-onResume-01->");
        super.onResume();
        // seekBar is still null when onViewCreated dismissed early because the id was empty, so in
        // that case no animation starts.
        if(seekBar != null && !analysisStarted){
            analysisStarted = true;
            progressAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(final ValueAnimator animation) {
                    try{
                        // The cast holds because this listener is registered only on
                        // progressAnimator, which is a CancellableAnimator.
                        CancellableAnimator anim = (CancellableAnimator)animation;
                        if (anim.cancelled) {
                        } else {
                            float val = (Float) animation.getAnimatedValue();
                            // Scales the value by 95, so the bar never passes 95; for example, a
                            // value of 0.5 sets progress 47. With the decelerating interpolator
                            // each sweep climbs fast and then slows near 95.
                            seekBar.setProgress((int)(val*95));
                        }
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                }
            });
            progressAnimator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationStart(Animator animation) {
                }
                @Override
                public void onAnimationEnd(Animator animation) {
                }
            });
            progressAnimator.setInterpolator(new DecelerateInterpolator());
            progressAnimator.setDuration(animDuration);
            // With RESTART the bar jumps back to 0 every 2200 ms; at that count it keeps looping
            // until onDestroy cancels it.
            progressAnimator.setRepeatCount(Integer.MAX_VALUE-100);
            progressAnimator.setRepeatMode(ValueAnimator.RESTART);
            progressAnimator.start();
        }
    }

    /**
     * Assigned in onViewCreated only after the id check passes; onResume uses its null state as
     * the signal not to animate.
     */
    SeekBar seekBar;
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        DebugConfig.log("200713p-ListDownDialogFragment-onCreateView-01->");
        View view = inflater.inflate(R.layout.fragment_list_down, container, false);
        return view;
    }
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        DebugConfig.log("200713p-ListDownDialogFragment-onViewCreated-01->");
        super.onViewCreated(view, savedInstanceState);

        if(getArguments() != null){
            videoId = getArguments().getString("videoId", "");
        }

        // A missing or empty id dismisses at once with a toast, skipping the analytics event, the
        // view binding and the thread start.
        if(videoId == null || videoId.equals("")){
            dismissAllowingStateLoss();
            Toast.makeText(getContext(), R.string.videoId_empty_hint, Toast.LENGTH_SHORT).show();
            return;
        }

        AnalyticsReporter.logEventWithParam("dl_flow_download_click", "type", from);

        seekBar = view.findViewById(R.id.line_seekbar);

        view.findViewById(R.id.close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancelAnalysis();
            }
        });
        // The page URL is built from the id by AppUtil; the thread receives this fragment's
        // handler and context.
        startAnalysis(AppUtil.getYoutubeUrl(videoId), handler, getContext(), videoId);

    }
    /**
     * Shared by the close button and BackKeyDialog. It sets the flag before dismissing, and the
     * dismiss allows state loss so it works even after the state has been saved.
     */
    private void cancelAnalysis() {
        cancelled = true;
        AnalyticsReporter.logEventWithParam("dl_flow_analyse_cancel", "type", from);
        dismissAllowingStateLoss();
    }

    /**
     * Interrupts and drops any previous thread before starting a new one, so the fragment
     * references at most one AnalysisThread.
     */
    private void startAnalysis(String hVideoPlayPage, GuardedHandler handler, Context context, String videoId) {
        DebugConfig.log("200713p-ListDownDialogFragment-asyncAnalysisVideoUrl-01-time->"+System.currentTimeMillis()+"-hVideoPlayPage->"+hVideoPlayPage);
        if(this.analysisThread != null) {
            this.analysisThread.interrupt();
            this.analysisThread = null;
        }
        this.analysisThread = new AnalysisThread(this,  handler, hVideoPlayPage, context, resultCallback, from, videoId, analysisCallback);
        this.analysisThread.setPriority(Thread.MAX_PRIORITY);
        this.analysisThread.start();
    }
    /**
     * Timeout in milliseconds: 45 × 1000 = 45 000.
     */
    private static long TIME_OUT = 45*1000;
    private AnalysisThread analysisThread;
    /**
     * Static nested class that holds the fragment and the handler only through WeakReference, so a
     * running thread does not keep them reachable by itself; the context and the callbacks are
     * held strongly.
     */
    private static class AnalysisThread extends Thread{

        private final WeakReference<ListDownDialogFragment> fragmentRef;
        private final WeakReference<GuardedHandler> handlerRef;
        private String pageUrl;
        private Context mContext;
        private ResultCallback resultCallback;
        private String from;
        private String videoId;
        private AnalysisCallback analysisCallback;

        public AnalysisThread(ListDownDialogFragment fragment, GuardedHandler handler, String pageUrl, Context context, ResultCallback resultCallback, String from, String videoId, AnalysisCallback analysisCallback){
            // The start time in milliseconds in the name makes successive threads easy to tell
            // apart.
            setName("DownloadAnalysisThread-"+System.currentTimeMillis());
            this.pageUrl = pageUrl;
            this.fragmentRef = new WeakReference<ListDownDialogFragment>(fragment);
            this.handlerRef = new WeakReference<GuardedHandler>(handler);
            this.mContext = context;
            this.resultCallback = resultCallback;
            this.from = from;
            this.videoId = videoId;
            this.analysisCallback = analysisCallback;
        }

        @Override
        public void run() {
        }


        DownloadParam downloadParam = new DownloadParam();
    }
    /**
     * Written on the main thread; volatile makes each write visible to other threads without
     * locking.
     */
    protected volatile boolean cancelled = false;

    /**
     * Ignores the caller's tag and uses this instance's toString() as the tag. Adding is skipped
     * when the fragment is already added or the tag is already present, so the same instance is
     * never added twice; the commit allows state loss and exceptions are only printed.
     */
    @Override
    public void show(@NonNull FragmentManager manager, @Nullable String tag) {
        try {
            // Tag by instance so the same dialog is not added twice
            if (!this.isAdded()) {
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
     * Interrupts the thread, removes pending callbacks (including the timeout) so nothing fires
     * after destruction, blocks the handler, and cancels the animator with its flag set first.
     */
    @Override
    public void onDestroy() {
        DebugConfig.log("200713p-ListDownDialogFragment-onDestroy-01->");
        if(this.analysisThread != null) {
            this.analysisThread.interrupt();
            this.analysisThread = null;
        }
        if(handler != null){
            handler.removeCallbacksAndMessages(null);
            handler.setBlocked(true);
            handler = null;
        }
        if(progressAnimator != null){
            progressAnimator.cancelled = true;
            progressAnimator.cancel();
            progressAnimator = null;
        }
        super.onDestroy();
    }

    public void setDownloadListener(WebDownloadDialog.DownloadCallback downloadListener) {
        this.downloadListener = downloadListener;
    }
    public void setAnalysisCallback(AnalysisCallback analysisCallback){
        this.analysisCallback = analysisCallback;
    }

    /**
     * Inner, not static, because it calls the enclosing fragment's cancelAnalysis.
     */
    public class BackKeyDialog extends Dialog{

        public BackKeyDialog(Context context, int themeResId) {
            super(context, themeResId);
        }

        /**
         * Any key release, back included, cancels the analysis and dismisses the dialog; returning
         * true consumes the event.
         */
        @Override
        public boolean onKeyUp(int keyCode, KeyEvent event) {
            cancelAnalysis();
            return true;
        }
        /**
         * Consumes every key press, so no default key handling runs on key down.
         */
        @Override
        public boolean onKeyDown(int keyCode, KeyEvent event) {
            return true;
        }
    }

    public interface AnalysisCallback{

    }
    public interface ResultCallback{

    }
}
