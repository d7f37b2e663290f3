/*
 * Supplies the provider authority (package name plus ".FileProvider") and the fixed path that
 * FileUriHelper combines into a content URI.
 */
package com.syrenor.spn.util;

import android.content.Context;

public class FileProviderConfig{
    static String getAuthority(Context context) {
        return context.getPackageName() + ".FileProvider";
    }

    static String getSharedPath() {
        return "/inter-control/file";
    }
}
