package org.pridevex.libretorrent.res;

import org.pridevex.libretorrent.R;

/** Strings of the torrent screens; stands for R.string. */
public final class StringRes {
    public static final int torrent_peers_template = R.string.torrent_peers_template;

    private StringRes() {
    }
}
