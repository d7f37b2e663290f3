/*
 * Converts logo colors: storing passes the int through unchanged, and reading replaces 0 with a
 * random color.
 */
package com.syrenor.dao.gen;

import android.graphics.Color;
import com.syrenor.spn.home.gridsite.GridSiteManager;

public final class LogoColorConverter{

    public Integer toInteger(int color) {
        return color;
    }

    public int resolveColor(int color) {
        // A stored 0 gets a fresh random color on each call; any other value, such as 0xFF336699,
        // is returned unchanged.
        if (color == 0) {
            return Color.parseColor(GridSiteManager.INSTANCE.randomColor());
        } else {
            return color;
        }
    }

}
