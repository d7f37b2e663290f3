/*
 * Turns a View click into a call on a shared handler with a fixed integer click type, so one
 * handler can tell several views apart by that number.
 */
package com.calmeto.main.start.click;

import android.view.View;

public final class ItemClickListener implements View.OnClickListener {
    final ClickHandler handler;
    final int clickType;

    public ItemClickListener(ClickHandler handler, int clickType) {
        this.handler = handler;
        this.clickType = clickType;
    }

    public void onClick(View view) {
        this.handler.handleClick(this.clickType, view);
    }

    public interface ClickHandler {
        void handleClick(int i, View view);
    }
}
