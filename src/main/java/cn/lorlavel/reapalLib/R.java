package cn.lorlavel.reapalLib;

public final class R {
  private R() {}

  public static final class anim {
    public static int dl_in = 0x7f010026;

    public static int dl_out = 0x7f010027;

    private anim() {}
  }

  public static final class color {
    public static int black = 0x7f060026;

    public static int purple_200 = 0x7f0600aa;

    public static int purple_500 = 0x7f0600ab;

    public static int purple_700 = 0x7f0600ac;

    public static int teal_200 = 0x7f0600c5;

    public static int teal_700 = 0x7f0600c6;

    public static int white = 0x7f060107;

    private color() {}
  }

  public static final class drawable {
    public static int ac_bg = 0x7f080050;

    public static int ic_launcher_background = 0x7f0800f1;

    public static int ic_launcher_foreground = 0x7f0800f2;

    private drawable() {}
  }

  public static final class id {
    public static int content = 0x7f0900b0;

    public static int rl_loading = 0x7f0901f2;

    public static int web_view = 0x7f0902e9;

    private id() {}
  }

  public static final class layout {
    public static int activity_rb_pay = 0x7f0c001e;

    public static int activity_rb_webview = 0x7f0c001f;

    private layout() {}
  }

  public static final class mipmap {
    public static int ic_launcher = 0x7f0e000d;

    public static int ic_launcher_round = 0x7f0e000e;

    private mipmap() {}
  }

  public static final class string {
    public static int app_name = 0x7f100031;

    private string() {}
  }

  public static final class style {
    public static int DialogAnim = 0x7f1100b0;

    public static int PayKeyBoardDialog = 0x7f1100be;

    public static int Theme_RonngbaoLib = 0x7f110130;

    private style() {}
  }
}
