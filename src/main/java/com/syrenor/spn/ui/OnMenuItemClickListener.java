/*
 * The callback both popup menus use to report a tapped actionId with extra.
 */
package com.syrenor.spn.ui;

public interface OnMenuItemClickListener {
    void onMenuItemClick(int actionId, Object extra);
}
