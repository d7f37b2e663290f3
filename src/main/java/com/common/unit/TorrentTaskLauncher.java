/*
 * Static bridge that forwards torrent requests to one globally registered callback. Requests are
 * dropped silently if no callback is set or if the activity or source is null. addTorrent takes a
 * Uri and sends no name or title. addTorrentFromUrl parses a string and prints any exception
 * instead of throwing it.
 */
package com.common.unit;

import android.app.Activity;
import android.net.Uri;

public class TorrentTaskLauncher {

    /**
     * Static, so one registration serves every caller until it is replaced or set to null.
     */
    private static TorrentTaskCallback handler;

    public static void setHandler(TorrentTaskCallback handler) {
        TorrentTaskLauncher.handler = handler;
    }

    public static void addTorrent(Activity activity, Uri torrentUri, String checkMethod) {
        // Reading the field once means the null check and the call use the same callback, even if
        // setHandler runs at the same moment.
        TorrentTaskCallback handler = TorrentTaskLauncher.handler;
        if (handler != null && activity != null && torrentUri != null) {
            handler.addTorrentTask(activity, null, torrentUri, checkMethod, null);
        }
    }

    public static void addTorrentFromUrl(Activity activity, String name, String torrentUrl, String checkMethod, String threadTitle) {
        // The try block covers the URL parsing and the callback, so their exceptions are caught;
        // addTorrent has no such guard.
        try
        {
            if (handler != null && activity != null && torrentUrl != null) {
                handler.addTorrentTask(activity, name, Uri.parse(torrentUrl), checkMethod, threadTitle);
            }
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    public interface TorrentTaskCallback {
        void addTorrentTask(Activity activity, String name, Uri torrentUri, String checkMethod, String threadTitle);
    }

}
