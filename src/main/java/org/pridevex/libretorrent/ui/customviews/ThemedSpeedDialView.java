/*
 * Adds nothing to SpeedDialView: both constructors only call the superclass, so from code or
 * layout XML it acts exactly like SpeedDialView.
 */
package org.pridevex.libretorrent.ui.customviews;

import android.content.Context;
import android.util.AttributeSet;

import com.leinardi.android.speeddial.SpeedDialView;

/** The add button of the torrent list. */
public class ThemedSpeedDialView extends SpeedDialView {
    public ThemedSpeedDialView(Context context) {
        super(context);
    }

    public ThemedSpeedDialView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
