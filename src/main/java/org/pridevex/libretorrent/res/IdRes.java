package org.pridevex.libretorrent.res;

import org.pridevex.libretorrent.R;

/** View ids of the torrent screens; stands for R.id. */
public final class IdRes {
    public static final int add_channel = R.id.add_channel;
    public static final int app_bar = R.id.app_bar;
    public static final int empty_view_feed_items = R.id.empty_view_feed_items;
    public static final int empty_view_feeds = R.id.empty_view_feeds;
    public static final int empty_view_torrent_list = R.id.empty_view_torrent_list;
    public static final int empty_view_tracker_list = R.id.empty_view_tracker_list;
    public static final int error = R.id.error;
    public static final int fab_button = R.id.fab_button;
    public static final int fab_overlay = R.id.fab_overlay;
    public static final int feed_items_list = R.id.feed_items_list;
    public static final int indicator_cur_open_feed = R.id.indicator_cur_open_feed;
    public static final int last_update = R.id.last_update;
    public static final int name = R.id.name;
    public static final int swipe_container = R.id.swipe_container;
    public static final int toolbar = R.id.toolbar;
    public static final int url = R.id.url;

    private IdRes() {
    }
}
