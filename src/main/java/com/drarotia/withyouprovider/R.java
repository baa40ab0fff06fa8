package com.drarotia.withyouprovider;

public final class R {
  private R() {}

  public static final class drawable {
    public static int ic_launcher_background = 2131165278;

    public static int rn_edit_text_material = 2131165298;

    public static int src_assets_logo = 2131165299;

    private drawable() {}
  }

  public static final class integer {
    public static int react_native_dev_server_port = 2131296260;

    private integer() {}
  }

  public static final class mipmap {
    public static int ic_launcher = 2131492864;

    public static int ic_launcher_foreground = 2131492865;

    public static int ic_launcher_round = 2131492866;

    private mipmap() {}
  }

  public static final class raw {
    public static int keep = 2131558400;

    private raw() {}
  }

  public static final class string {
    public static int app_name = 2131623965;

    public static int react_native_dev_server_ip = 2131624020;

    private string() {}
  }

  public static final class style {
    public static int AppTheme = 2131689479;

    private style() {}
  }

  public static final class xml {
    public static int report_photo_paths = 2131820544;

    private xml() {}
  }
}
