package com.sysatro.dao.config;

import android.database.AbstractWindowedCursor;
import android.database.CursorWindow;

/**
 * Reads rows straight from a filled CursorWindow. Columns are read by index only.
 */
public final class WindowCursor extends AbstractWindowedCursor {
    private final int count;

    public WindowCursor(CursorWindow window) {
        setWindow(window);
        count = window.getNumRows();
    }

    @Override
    public int getCount() {
        return count;
    }

    @Override
    public String[] getColumnNames() {
        return new String[0];
    }
}
