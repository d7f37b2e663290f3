package org.pridevex.libretorrent.res;

import org.pridevex.libretorrent.R;

/** Dimensions of the torrent screens; stands for R.dimen. */
public final class DimenRes {
    public static final int fab_margin = R.dimen.fab_margin;
    public static final int fab_size = R.dimen.fab_size;

    private DimenRes() {
    }
}
