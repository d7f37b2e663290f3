/*
 * A Thread subclass built around a listener and a GuardedHandler. It holds both only through weak
 * references, so the thread object does not keep them alive, and clear() drops both references
 * early. The short constructor names the thread with the current time in milliseconds and
 * delegates to the full one. The full constructor stores the references and the tag and logs the
 * objects it received.
 */
package com.calmeto.main.details;

import android.os.Process;

import com.common.unit.DebugConfig;
import com.common.unit.GuardedHandler;

import java.lang.ref.WeakReference;

/**
 * @Description 线程
 */
public class AnalysisThread extends Thread {

    private final WeakReference<GuardedHandler> handlerRef;
    private String analysisTag;
    public String type = null;
    private final WeakReference<PlayListener> activityRef;

    public boolean active = true;

    public AnalysisThread(PlayListener activity, GuardedHandler mHandler, String analysisTag) {
        this(null, null, "AnalysisThread-" + System.currentTimeMillis(), 0, activity, mHandler, analysisTag);
    }


    public AnalysisThread(ThreadGroup group, Runnable target, String name,
                          long stackSize, PlayListener activity, GuardedHandler mHandler, String analysisTag) {
        super(group, target, name, stackSize);
        Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_DISPLAY);
        setPriority(Thread.MAX_PRIORITY);
        // Weak references let the listener and handler be garbage-collected while this thread
        // object still exists, so any reader has to handle get() returning null.
        handlerRef = new WeakReference<GuardedHandler>(mHandler);
        activityRef = new WeakReference<PlayListener>(activity);
        this.analysisTag = analysisTag;
        DebugConfig.log( "200713p-AnalysisThread-init-" +
                "hVideoDetailsActiv->" + activity +
                "-hMHandler->" + mHandler);
    }


    @Override
    public void run() {

    }


    public void clear() {
        DebugConfig.log( "200713p-AnalysisThread-clear");
        if (handlerRef != null) {
            handlerRef.clear();
        }
        if (activityRef != null) {
            activityRef.clear();
        }
    }

}
