/*
 * Handler that can be muted at runtime. While blocked it drops new sends, returning false, and
 * also skips delivery of messages that were already queued. If built with catchExceptions,
 * exceptions thrown while handling a message are printed instead of propagating.
 */
package com.common.unit;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

public class GuardedHandler extends Handler {

    /**
     * Set only by the constructor; volatile so that dispatch on the looper thread sees it.
     */
    private volatile boolean catchExceptions = false;

    private volatile boolean blocked = false;

    public GuardedHandler() {
        super();
    }

    public GuardedHandler(Looper looper) {
        super(looper);
    }

    public GuardedHandler(boolean catchExceptions) {
        super();
        this.catchExceptions = catchExceptions;
    }

    //提供一种禁止消息传递的方式
    public boolean isBlocked() {
        return blocked;
    }

    public void setBlocked(boolean blocked) {
        this.blocked = blocked;
    }

    @Override
    public boolean sendMessageAtTime(Message msg, long uptimeMillis) {
        if (blocked != true) {
            return super.sendMessageAtTime(msg, uptimeMillis);
        } else {
            return false;
        }
    }

    @Override
    public void dispatchMessage(Message msg) {
        // Messages queued before blocking are checked again here and silently discarded.
        if (blocked != true) {
            if (catchExceptions != false) {
                try {
                    super.dispatchMessage(msg);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                super.dispatchMessage(msg);
            }
        }
    }
}
