/*
 * Foreground service that puts one draggable overlay view on top of other apps and remembers its
 * position and width in shared preferences. onCreate reads the screen metrics and turns the
 * service into a foreground service; the first onStartCommand adds the view, later calls only
 * store the URL. The touch listener moves the window by the finger's offset and saves the new
 * position once the drag has passed the touch slop. Tapping the button animates the window to full
 * screen width while keeping a 4:3 shape, and onDestroy removes the view.
 */
package com.calmeto.main.floatwindow;

import android.animation.ValueAnimator;
import android.app.Service;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.IBinder;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowManager;
import android.widget.ImageView;

import free.speedvpn.video.downloader.R;

import us.zaltemex.common.cache.SharedPrefs;

public class FloatWindowService extends Service {
    /**
     * Starts empty, which together with a null floatView marks the first start; it is replaced by
     * each non-empty VIDEO_URL extra.
     */
    private String videoUrl = "";

    private View floatView;
    private WindowManager windowManager;
    private WindowManager.LayoutParams layoutParams;
    /**
     * Drag state: raw pointer and window origin at ACTION_DOWN, and the current offset in x and y.
     */
    private float downRawX, downRawY, startViewX, startViewY, x, y, density;
    private int screenWidth, screenHeight;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Metrics are read once, so later rotation does not change the full width or default size
        // used here.
        density = getApplicationContext().getResources().getDisplayMetrics().density;
        screenWidth = getApplicationContext().getResources().getDisplayMetrics().widthPixels;
        screenHeight = getApplicationContext().getResources().getDisplayMetrics().heightPixels;
        FloatWindowManager.getInstance().startForegroundNotification(getApplicationContext(), this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The view is added only on the first start, so repeated starts never stack a second
        // overlay.
        if (videoUrl.isEmpty() && floatView == null) {
            addFloatView();
        }

        if (intent != null) {
            String videoUrl = intent.getStringExtra("VIDEO_URL");
            if (videoUrl != null && !videoUrl.isEmpty()) {
                this.videoUrl = videoUrl;
            }
        }
        onCommandReady();
        // After the process is killed the service is not restarted, and the overlay is not
        // restored.
        return START_NOT_STICKY;
    }

    private void addFloatView() {
        windowManager = (WindowManager) getApplicationContext().getSystemService(WINDOW_SERVICE);
        layoutParams = new WindowManager.LayoutParams();
        // The window type depends on the API level: TYPE_APPLICATION_OVERLAY from 8.0, TYPE_TOAST
        // from 4.4 up to 7.0, and TYPE_PHONE otherwise.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            layoutParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && Build.VERSION.SDK_INT < Build.VERSION_CODES.N_MR1) {
            layoutParams.type = WindowManager.LayoutParams.TYPE_TOAST;
        } else {
            layoutParams.type = WindowManager.LayoutParams.TYPE_PHONE;
        }

        // Not focusable, so key input keeps going to the app underneath.
        layoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        layoutParams.format = PixelFormat.RGBA_8888;
        layoutParams.gravity = Gravity.LEFT | Gravity.TOP;
        // The saved width is used, or half the screen when none is stored; for example a 1080 px
        // screen gives 540 px wide and 405 px high (3/4 of the width).
        layoutParams.width = (int) ((Integer) SharedPrefs.getDownData(getApplicationContext(), FloatWindowManager.keyWindowWidth, -1) == -1 ? screenWidth / 2 : (Integer) SharedPrefs.getDownData(getApplicationContext(), FloatWindowManager.keyWindowWidth, -1));
        layoutParams.height = layoutParams.width * 3 / 4;
        // The default offset is 100 dp from the top-left corner, for example 275 px at density
        // 2.75; the float result is cast back to int.
        layoutParams.x = (int) ((Integer) SharedPrefs.getDownData(getApplicationContext(), FloatWindowManager.keyWindowX, -1) == -1 ? (100 * density) : (Integer) SharedPrefs.getDownData(getApplicationContext(), FloatWindowManager.keyWindowX, -1));
        layoutParams.y = (int) ((Integer) SharedPrefs.getDownData(getApplicationContext(), FloatWindowManager.keyWindowY, -1) == -1 ? (100 * density) : (Integer) SharedPrefs.getDownData(getApplicationContext(), FloatWindowManager.keyWindowY, -1));
        inflateFloatView();
        windowManager.addView(floatView, layoutParams);
        floatView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        downRawX = event.getRawX();
                        downRawY = event.getRawY();
                        x = 0;
                        y = 0;
                        startViewX = layoutParams.x;
                        startViewY = layoutParams.y;
                        break;
                    case MotionEvent.ACTION_MOVE:
                        // The window moves by the finger's total offset from ACTION_DOWN, added to
                        // the window origin saved then, so no error builds up over many events.
                        x = event.getRawX() - downRawX;
                        y = event.getRawY() - downRawY;
                        layoutParams.x = (int) (x + startViewX);
                        layoutParams.y = (int) (y + startViewY);
                        try {
                            if (windowManager != null) {
                                windowManager.updateViewLayout(floatView, layoutParams);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;
                    case MotionEvent.ACTION_UP:
                        // x and y stay 0 when no move happened, so a tap saves nothing; only a
                        // drag beyond the slop saves the position and consumes the event.
                        if (Math.abs(x) > ViewConfiguration.get(FloatWindowService.this).getScaledTouchSlop() || Math.abs(y) > ViewConfiguration.get(FloatWindowService.this).getScaledTouchSlop()) {
                            SharedPrefs.saveDownData(getApplicationContext(), FloatWindowManager.keyWindowX, layoutParams.x);
                            SharedPrefs.saveDownData(getApplicationContext(), FloatWindowManager.keyWindowY, layoutParams.y);
                            return true;
                        }
                        break;
                }
                return false;
            }
        });
    }

    private void inflateFloatView() {
        // Inflated with no parent because the view becomes the root of its own window.
        floatView = LayoutInflater.from(getApplicationContext()).inflate(R.layout.floating_layout, null);
        ImageView btn = floatView.findViewById(R.id.btn);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Grows from the current width to the full screen width; a second tap at full
                // width animates between equal values.
                animateWidth(layoutParams.width, screenWidth);
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            // Removing the view can throw if it is no longer attached, so the call is wrapped to
            // keep destruction from failing.
            if (windowManager != null && floatView != null) {
                windowManager.removeView(floatView);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void onCommandReady() {

    }

    /**
     * Animates the window width from w to w2 over 250 ms, keeping the height at 3/4 of the width
     * and saving each frame's width so the next start restores it; for example 540 to 1080 px
     * changes the height from 405 to 810 px.
     */
    private void animateWidth(int w, int w2) {
        ValueAnimator anim = ValueAnimator.ofInt(w, w2);
        anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                try {
                    if (windowManager != null && layoutParams != null && floatView != null) {
                        layoutParams.width = (Integer) valueAnimator.getAnimatedValue();
                        layoutParams.height = layoutParams.width * 3 / 4;
                        windowManager.updateViewLayout(floatView, layoutParams);
                        SharedPrefs.saveDownData(getApplicationContext(), FloatWindowManager.keyWindowWidth, layoutParams.width);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        anim.setDuration(250);
        anim.start();
    }
}
