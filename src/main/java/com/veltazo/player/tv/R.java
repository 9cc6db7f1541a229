package com.veltazo.player.tv;

public final class R {
  private R() {}

  /** drawable resource IDs. */
  public static final class drawable {

    public static int banner = 0x7f050000;
    public static int ic_account = 0x7f050052;
    public static int ic_player_audio = 0x7f050053;
    public static int ic_player_back = 0x7f050054;
    public static int ic_player_collapse = 0x7f050055;
    public static int ic_player_expand = 0x7f050056;
    public static int ic_player_forward = 0x7f050057;
    public static int ic_player_heart = 0x7f050058;
    public static int ic_player_more = 0x7f050059;
    public static int ic_player_pause = 0x7f05005a;
    public static int ic_player_play = 0x7f05005b;
    public static int ic_player_rewind = 0x7f05005c;
    public static int ic_player_speed = 0x7f05005d;
    public static int ic_player_subtitles = 0x7f05005e;
    public static int ic_search_titles = 0x7f05005f;
    public static int scroll_thumb = 0x7f05006c;
    public static int scroll_track = 0x7f05006d;
    public static int streamease_icon = 0x7f05006e;
    public static int streamease_wordmark = 0x7f05006f;
    public static int thumbnail_fallback_logo = 0x7f050070;

    private drawable() {}
  }

  /** layout resource IDs. */
  public static final class layout {

    public static int tv_player_surface = 0x7f09001a;

    private layout() {}
  }

  /** Style resource IDs. */
  public static final class style {

    public static int StreamEaseHorizontalScrollView = 0x7f0c0020;
    public static int StreamEaseScrollView = 0x7f0c0021;
    public static int StreamEaseTheme = 0x7f0c0022;

    private style() {}
  }
}
