/*
 * One shortcut entry as parsed from JSON: title, icon URI string and target URL.
 */
package com.syrenor.spn.home.gridsite;

import android.net.Uri;

public class NormalSiteCellEntity {

    String title;
    String icon;
    String url;

    /**
     * Parses the raw icon string on every call.
     */
    public Uri getIconUri() {
        return Uri.parse(icon);
    }

    @Override
    public String toString() {
        return "NormalSiteCellEntity{" +
                "title='" + title + '\'' +
                ", icon='" + icon + '\'' +
                ", url='" + url + '\'' +
                '}';
    }
}
