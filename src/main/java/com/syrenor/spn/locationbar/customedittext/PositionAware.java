package com.syrenor.spn.locationbar.customedittext;

/**
 * A handle that HandlePositionListener moves with its text view: updatePosition runs on each
 * pre-draw with the view's window location; onDetached when the handle's popup closes.
 */
public interface PositionAware {
    void updatePosition(int x, int y, boolean parentPositionChanged, boolean parentScrolled);

    default void onDetached() {
    }
}
