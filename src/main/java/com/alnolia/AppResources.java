/*
 * Holds fixed integer identifiers as public static final int constants, grouped into four nested
 * holder classes by kind: drawables, view ids, layouts and strings. Nothing is computed or stored
 * at run time. Because these are compile-time constants, Java copies each value into every class
 * that reads it, so a changed value only takes effect after those callers are recompiled.
 */
package com.alnolia;

/**
 * Serves as a namespace: members are reached as AppResources.Drawable.name and the like, with no
 * object created.
 */
public final class AppResources
{
  /**
   * Drawable constants, mostly player control images, with a few loading, poster and image
   * placeholder entries.
   */
  public static final class Drawable
  {
    /**
     * The previous-item images come as a set of four: normal, pressed, unavailable and selector.
     * The next-item set below and both dlna sets follow the same pattern.
     */
    public static final int player_last = 2130837801;
    public static final int player_last_unavailable = 2130837804;
    public static final int player_last_press = 2130837802;
    public static final int player_last_selector = 2130837803;

    //下一集
    public static final int player_next = 2130837806;
    public static final int player_next_unavailable = 2130837809;
    public static final int player_next_press = 2130837807;
    public static final int player_next_selector = 2130837808;

    /**
     * Play and pause icons appear twice, once with dlna in the name and once without, giving two
     * parallel pairs.
     */
    public final static int ic_media_dlna_play = 2130837633;
    public final static int ic_media_dlna_pause = 2130837632;
    public final static int ic_media_play = 2130837635;
    public final static int ic_media_pause = 2130837634;

    //播放器常规状态
    public static final int player_control_pause = 2130837781;
    public static final int player_control_start = 2130837783;
    public static final int player_control_start_press = 2130837784;
    public static final int player_control_bg = 2130837780;
    public static final int player_control_pause_press = 2130837782;

    public static final int player_dlna_last = 2130837789;
    public static final int player_dlna_last_press = 2130837790;
    public static final int player_dlna_last_unavailable = 2130837792;
    public static final int player_dlna_last_selector = 2130837791;

    public static final int player_dlna_next = 2130837793;
    public static final int player_dlna_next_press = 2130837794;
    public static final int player_dlna_next_unavailable = 2130837796;
    public static final int player_dlna_next_selector = 2130837795;

    public static final int player_dlna_control_pause = 2130837785;
    public static final int player_dlna_control_pause_press = 2130837786;
    public static final int player_dlna_control_start = 2130837787;
    public static final int player_dlna_control_start_press = 2130837788;

  
    //seekBar
    public static final int progress_bg = 2130837836;
    /**
     * Progress layers and the thumb image. The thumb has a separate focus variant, so focused and
     * unfocused states can use different images.
     */
    public static final int first_progress = 2130837609;
    public static final int second_progress = 2130837858;
    public static final int seek_bar_thumb = 2130837859;
    public static final int seek_bar_thumb_focus = 2130837862;

    /**
     * The dlna seek bar mirrors the regular player_seek_bar_style and player_seek_bar_selector
     * pair declared further down, and adds its own thumb and focused thumb.
     */
    public static final int player_dlna_seek_bar_style = 2130837798;
    public static final int player_dlna_seek_bar_selector = 2130837797;
    public static final int seek_bar_thumb_dlna = 2130837860;
    public static final int seek_bar_thumb_dlna_focus = 2130837861;
    
    public final static int async_image_holder = 2130837520;

    public final static int loading_gray = 2130837684;
    public final static int loading_gray_rotate = 2130837685;
    public final static int loading_round_bg_shape = 2130837686;
    public static final int player_seek_bar_style = 2130837816;
    public static final int player_seek_bar_selector = 2130837815;

    /**
     * Dot and bullet images come in on and off pairs, so each state has its own constant.
     */
    public final static int poster_indicator_dot_off = 2130837829;
    public final static int poster_indicator_dot_on = 2130837830;
    public final static int image_poster_bg = 2130837654;
    public final static int image_poster_bg_bitmap = 2130837655;
    public final static int bullet_on = 2130837529;
    public final static int bullet_off = 2130837528;

    /**
     * Loading and not-found placeholders, with a separate big loading variant.
     */
    public final static int xunlei_widget_image_loading = 2130837946;
    public final static int xunlei_widget_image_notfound = 2130837948; 
    public final static int xunlei_widget_image_loading_big = 2130837947;
    public final static int xunlei_image_notfound = 2130837945;
  }


  /**
   * View identifiers. HORIZONTAL, VERTICAL, circle and rectangle use different letter case from
   * the rest, but they are ordinary int constants like the others.
   */
  public static final class Id
  {
    public final static int HORIZONTAL = 2131034119;
    public final static int VERTICAL = 2131034120;
    public final static int circle = 2131034117;
    public final static int rectangle = 2131034118;
    
    public final static int loading_tv_msg = 2131034400;
    public final static int loading_pb = 2131034399;
    
    /**
     * These share the mediacontroller prefix with Layout.media_controller_layout, as do the rl_
     * panel ids that follow.
     */
    public static final int mediacontroller_progress = 2131034280;
    public static final int mediacontroller_time_current = 2131034281;
    public static final int mediacontroller_time_total = 2131034282;
    public static final int mediacontroller_pause = 2131034285;
    
    public static final int mediacontroller_ibtn_rew_video = 2131034409;
    public static final int mediacontroller_ibtn_fwd_video = 2131034410;
    public static final int rl_controller = 2131034283;
    public static final int mediacontroller_fl_playback_buffering = 2131034276;
    public static final int mediacontroller_rl_control_bar = 2131034278;
    public static final int rl_time_controll_panel = 2131034279;
    
    public static final int mediacontroller_tv_playback_buffer_percentage = 2131034408;
  }

  /**
   * Layout constants; loading shares its name with StringRes.loading, but the two are separate
   * fields in different holders.
   */
  public static final class Layout
  {
    public final static int loading = 2130903109;
    public static final int media_controller_layout = 2130903111;
  }
  
  /**
   * String constants. Callers must use the StringRes holder to reach them, since the names alone
   * (such as loading) also occur in other holders.
   */
  public static final class StringRes
  {
    /** 视频错误提示 */
    public static final int VideoView_error_text_invalid_progressive_playback = 2131427337;
    /**
     * Unknown-error text and the error button label belong with the progressive-playback error
     * text above them.
     */
    public static final int VideoView_error_text_unknown = 2131427338;
    public static final int VideoView_error_button = 2131427339;

    public static final int app_name = 2131427328;
    public static final int player_playtime_default = 2131427329;
    public static final int back = 2131427330;
    public static final int ok = 2131427331;
    public static final int cancel = 2131427332;
    public static final int loading = 2131427333;
    public static final int wifi_not_active = 2131427334;
    public static final int wifi_setting = 2131427335;
    public static final int network_tip = 2131427336;
  }
}
