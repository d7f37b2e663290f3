// Stand-in for the libtorrent native engine's SWIG globals (org.cynevo.swig.libtorrent): the native
// library can't load here; this keeps the globals the app sets.
package org.cynevo.swig;

public class libtorrent {
    private static String g_user_mid;

    public static void setG_user_mid(String value) {
        g_user_mid = value;
    }
}
