package studio.quarilix.android;

public final class R {
  private R() {}

  public static final class string {
    public static int app_name = 2131558430;

    public static int pairing_scan_header = 2131558553;
    public static int pairing_scan_title = 2131558555;
    public static int pairing_scan_point_camera = 2131558554;
    public static int pairing_scan_back = 2131558550;
    public static int pairing_scan_camera_unavailable = 2131558552;
    public static int pairing_scan_camera_denied = 2131558551;

    private string() {}
  }

  public static final class style {
    public static int Theme_Quarilix = 2131624207;

    private style() {}
  }

  public static final class font {
    public static int inter_variable = 2131230720;

    private font() {}
  }

  public static final class xml {
    public static int quarilix_preview_paths = 2131755009;

    private xml() {}
  }

  public static final class drawable {
    public static int quarilix_launcher = 2131165324;

    private drawable() {}
  }
}
