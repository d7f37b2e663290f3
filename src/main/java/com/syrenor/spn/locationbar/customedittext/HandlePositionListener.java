/*
 * Tracks a TextView's position in its window and pushes it to up to seven registered PositionAware
 * handles before each draw. The pre-draw listener is attached when the count goes from zero to one
 * and removed when it returns to zero, so frames cost nothing while no handles are present. On
 * each frame, onPreDraw re-reads the location and calls updatePosition on a handle when the view
 * moved, when onScrollChanged was reported since the last frame, or when that handle was added
 * with affectsLocation set.
 */
package com.syrenor.spn.locationbar.customedittext;

import android.view.ViewTreeObserver;
import android.widget.TextView;

public class HandlePositionListener implements ViewTreeObserver.OnPreDrawListener {
    /**
     * Reused buffer for getLocationInWindow, so no array is allocated per frame.
     */
    final int[] location;
    private final int maxHandles;
    private PositionAware[] handles;
    private boolean[] handleFlags;
    private int handleCount;
    private TextView textView;
    private int windowX;
    private int windowY;
    private boolean positionChanged;
    private boolean scrollDirty;
    private boolean visibilityLocked;

    public HandlePositionListener(TextView textView) {
        this.maxHandles = 7;
        this.handles = new PositionAware[7];
        this.handleFlags = new boolean[7];
        this.positionChanged = true;
        this.visibilityLocked = false;
        this.location = new int[2];
        this.textView = textView;
    }

    public void addHandle(PositionAware positionAware, boolean affectsLocation) {
        // The location is read before the listener is attached, so the first frame compares
        // against the current position rather than (0,0).
        if (this.handleCount == 0) {
            updateLocation();
            this.textView.getViewTreeObserver().addOnPreDrawListener(this);
        }
        int emptyIndex = -1;
        // One pass both detects an already registered handle, which returns without counting it
        // twice, and finds the first free slot.
        for (int i = 0; i < 7; i++) {
            PositionAware current = this.handles[i];
            if (current == positionAware) {
                return;
            }
            if (emptyIndex < 0 && current == null) {
                emptyIndex = i;
            }
        }
        this.handles[emptyIndex] = positionAware;
        this.handleFlags[emptyIndex] = affectsLocation;
        this.handleCount++;
    }

    public void removeHandle(PositionAware handle) {
        for (int i = 0; i < 7; i++) {
            if (this.handles[i] == handle) {
                this.handles[i] = null;
                this.handleCount--;
                break;
            }
        }
        if (this.handleCount == 0) {
            this.textView.getViewTreeObserver().removeOnPreDrawListener(this);
        }
    }

    public int getWindowX() {
        return this.windowX;
    }

    public int getWindowY() {
        return this.windowY;
    }

    @Override
    public boolean onPreDraw() {
        updateLocation();
        for (int i = 0; i < 7; i++) {
            // A slot added with affectsLocation true is updated every frame, even if nothing
            // moved.
            if (this.positionChanged || this.scrollDirty || this.handleFlags[i]) {
                PositionAware handle = this.handles[i];
                if (handle != null) {
                    handle.updatePosition(this.windowX, this.windowY, this.positionChanged, this.scrollDirty);
                }
            }
        }
        // The scroll flag lasts for one frame only, while positionChanged is recomputed by
        // updateLocation on every frame.
        this.scrollDirty = false;
        // Returning true lets the draw go ahead.
        return true;
    }

    private void updateLocation() {
        this.textView.getLocationInWindow(this.location);
        // For example, a stored (0,120) and a new reading of (0,140) set positionChanged to true,
        // and the stored values become (0,140).
        this.positionChanged = (this.location[0] == this.windowX && this.location[1] == this.windowY) ? false : true;
        this.windowX = this.location[0];
        this.windowY = this.location[1];
    }

    public void onScrollChanged() {
        this.scrollDirty = true;
    }

    public boolean isVisibilityLocked() {
        return this.visibilityLocked;
    }
}
