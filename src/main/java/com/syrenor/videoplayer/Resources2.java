package com.syrenor.videoplayer;

/**
 * The resource ids the player views use, under the names they look them up by; each stands for
 * the same id in R.
 */
public final class Resources2 {

  private Resources2() {}

  public static final class Anim {
    public static final int scale = R.anim.scale;
  }

  public static final class Color2 {
    public static final int speed_choose_popup_normal = R.color.speed_choose_popup_normal;
    public static final int speed_choose_popup_select = R.color.speed_choose_popup_select;
  }

  public static final class Drawable2 {
    public static final int abc_player_light = R.drawable.abc_player_light;
    public static final int ic_icon_get_app_white = R.drawable.ic_icon_get_app_white;
    public static final int ic_icon_hdr = R.drawable.ic_icon_hdr;
    public static final int ic_icon_hdr_on = R.drawable.ic_icon_hdr_on;
    public static final int mark107 = R.drawable.mark107;
    public static final int mark160 = R.drawable.mark160;
    public static final int mark240 = R.drawable.mark240;
    public static final int mark32 = R.drawable.mark32;
    public static final int mark53 = R.drawable.mark53;
    public static final int mark80 = R.drawable.mark80;
    public static final int svg_icon_refresh = R.drawable.svg_icon_refresh;
    public static final int video_player_speed_ripple = R.drawable.video_player_speed_ripple;
    public static final int web_video_0x75 = R.drawable.web_video_0x75;
    public static final int web_video_1x = R.drawable.web_video_1x;
    public static final int web_video_1x25 = R.drawable.web_video_1x25;
    public static final int web_video_1x5 = R.drawable.web_video_1x5;
    public static final int web_video_2x = R.drawable.web_video_2x;
    public static final int web_video_full_mute = R.drawable.web_video_full_mute;
    public static final int web_video_full_vol = R.drawable.web_video_full_vol;
    public static final int web_video_mute = R.drawable.web_video_mute;
    public static final int web_video_volume = R.drawable.web_video_volume;
  }

  public static final class Id {
    public static final int confirm = R.id.confirm;
    public static final int errorHintTv = R.id.errorHintTv;
    public static final int errorOutRLayout = R.id.errorOutRLayout;
    public static final int errorScrollView = R.id.errorScrollView;
    public static final int errorTv = R.id.errorTv;
    public static final int exit_floatingW = R.id.exit_floatingW;
    public static final int exit_full_floatingW = R.id.exit_full_floatingW;
    public static final int exit_full_screen = R.id.exit_full_screen;
    public static final int exo_audio_only = R.id.exo_audio_only;
    public static final int exo_audio_only_full = R.id.exo_audio_only_full;
    public static final int exo_back = R.id.exo_back;
    public static final int exo_back_a = R.id.exo_back_a;
    public static final int exo_back_b = R.id.exo_back_b;
    public static final int exo_back_c = R.id.exo_back_c;
    public static final int exo_back_d = R.id.exo_back_d;
    public static final int exo_battery = R.id.exo_battery;
    public static final int exo_battery_time_layout = R.id.exo_battery_time_layout;
    public static final int exo_bottom_layout = R.id.exo_bottom_layout;
    public static final int exo_buffering = R.id.exo_buffering;
    public static final int exo_content_frame = R.id.exo_content_frame;
    public static final int exo_controller = R.id.exo_controller;
    public static final int exo_duration = R.id.exo_duration;
    public static final int exo_end_layouyt = R.id.exo_end_layouyt;
    public static final int exo_fs = R.id.exo_fs;
    public static final int exo_full_next15_sec = R.id.exo_full_next15_sec;
    public static final int exo_full_prev15_sec = R.id.exo_full_prev15_sec;
    public static final int exo_more = R.id.exo_more;
    public static final int exo_next = R.id.exo_next;
    public static final int exo_next15_sec = R.id.exo_next15_sec;
    public static final int exo_nextPlay_out = R.id.exo_nextPlay_out;
    public static final int exo_nextPlay_progress = R.id.exo_nextPlay_progress;
    public static final int exo_orientation = R.id.exo_orientation;
    public static final int exo_pause = R.id.exo_pause;
    public static final int exo_play = R.id.exo_play;
    public static final int exo_position = R.id.exo_position;
    public static final int exo_prev = R.id.exo_prev;
    public static final int exo_prev15_sec = R.id.exo_prev15_sec;
    public static final int exo_rePlay = R.id.exo_rePlay;
    public static final int exo_resolution = R.id.exo_resolution;
    public static final int exo_shutter = R.id.exo_shutter;
    public static final int exo_subtitles = R.id.exo_subtitles;
    public static final int exo_time = R.id.exo_time;
    public static final int exo_title = R.id.exo_title;
    public static final int first_enter_full_screen_layout = R.id.first_enter_full_screen_layout;
    public static final int fl_exit_floatingW = R.id.fl_exit_floatingW;
    public static final int full_screen_bottom_layout = R.id.full_screen_bottom_layout;
    public static final int full_screen_bottom_layout_landscape_duration = R.id.full_screen_bottom_layout_landscape_duration;
    public static final int full_screen_bottom_layout_landscape_position = R.id.full_screen_bottom_layout_landscape_position;
    public static final int full_screen_bottom_layout_portrait_duration = R.id.full_screen_bottom_layout_portrait_duration;
    public static final int full_screen_bottom_layout_portrait_position = R.id.full_screen_bottom_layout_portrait_position;
    public static final int full_screen_download = R.id.full_screen_download;
    public static final int full_screen_download_out = R.id.full_screen_download_out;
    public static final int full_screen_news_video_player_seek = R.id.full_screen_news_video_player_seek;
    public static final int full_screen_orientation = R.id.full_screen_orientation;
    public static final int full_screen_pause = R.id.full_screen_pause;
    public static final int full_screen_play = R.id.full_screen_play;
    public static final int full_screen_resolution = R.id.full_screen_resolution;
    public static final int full_screen_speed = R.id.full_screen_speed;
    public static final int full_screen_speed_text = R.id.full_screen_speed_text;
    public static final int full_screen_subtitle = R.id.full_screen_subtitle;
    public static final int full_screen_volume = R.id.full_screen_volume;
    public static final int gesture_guide = R.id.gesture_guide;
    public static final int ivPhoto = R.id.ivPhoto;
    public static final int ivVideoCut = R.id.ivVideoCut;
    public static final int live_mark = R.id.live_mark;
    public static final int live_mark_full = R.id.live_mark_full;
    public static final int lockOutRLayout = R.id.lockOutRLayout;
    public static final int lock_hint = R.id.lock_hint;
    public static final int lock_image_full = R.id.lock_image_full;
    public static final int lottieHdr = R.id.lottieHdr;
    public static final int news_video_player_lite_progress = R.id.news_video_player_lite_progress;
    public static final int news_video_player_seek = R.id.news_video_player_seek;
    public static final int next_video_title = R.id.next_video_title;
    public static final int play_speed_layout = R.id.play_speed_layout;
    public static final int rd_exit_floatingW = R.id.rd_exit_floatingW;
    public static final int rd_exit_full_floatingW = R.id.rd_exit_full_floatingW;
    public static final int speed_0_75 = R.id.speed_0_75;
    public static final int speed_1_25 = R.id.speed_1_25;
    public static final int speed_1_5 = R.id.speed_1_5;
    public static final int speed_2_0 = R.id.speed_2_0;
    public static final int speed_normal = R.id.speed_normal;
    public static final int tvRender = R.id.tvRender;
    public static final int unlock_hint = R.id.unlock_hint;
    public static final int unlock_image = R.id.unlock_image;
    public static final int vHdrLine = R.id.vHdrLine;
    public static final int v_ges_current_time = R.id.v_ges_current_time;
    public static final int v_ges_direction_logo = R.id.v_ges_direction_logo;
    public static final int viewPlayerFake = R.id.viewPlayerFake;
  }

  public static final class Layout2 {
    public static final int exo_playback_control_view = R.layout.exo_playback_control_view;
    public static final int exo_simple_player_view = R.layout.exo_simple_player_view;
    public static final int news_video_player_ges_progress = R.layout.news_video_player_ges_progress;
    public static final int video_player_speed_choose_layout = R.layout.video_player_speed_choose_layout;
  }

  public static final class String2 {
    public static final int download_request = R.string.download_request;
  }

  public static final class Strings {
    public static final int exo_controls_hide = R.string.exo_controls_hide;
    public static final int exo_controls_show = R.string.exo_controls_show;
    public static final int toast_for_local_file_buffering = R.string.toast_for_local_file_buffering;
  }
}
