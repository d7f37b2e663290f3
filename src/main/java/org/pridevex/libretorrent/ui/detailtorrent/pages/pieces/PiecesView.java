/*
 * A View with nothing added: both constructors only call the superclass, so it draws and measures
 * exactly as a plain View.
 */
package org.pridevex.libretorrent.ui.detailtorrent.pages.pieces;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/** The piece map of the pieces page. */
public class PiecesView extends View {
    public PiecesView(Context context) {
        super(context);
    }

    public PiecesView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
