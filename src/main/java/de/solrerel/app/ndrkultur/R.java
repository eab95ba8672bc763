package de.solrerel.app.ndrkultur;

public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int background = 2131099677;
    public static int launcher_background = 2131099770;
    public static int launcher_background_dark = 2131099771;
    public static int nav_bar_background = 2131100396;
    public static int primary = 2131100400;
    public static int primary_accent = 2131100401;
    public static int primary_dark = 2131100402;
    public static int status_bar_background = 2131100417;
  }

  public static final class drawable {
    private drawable() {}

    public static int launcher_background = 2131230976;
    public static int logo = 2131230977;
    public static int logo_v32 = 2131230978;
    public static int splash = 2131231051;
  }

  public static final class layout {
    private layout() {}

    public static int activity_main = 2131558428;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 2131689472;
    public static int ic_launcher_background = 2131689473;
    public static int ic_launcher_foreground = 2131689474;
    public static int ic_launcher_monochrome = 2131689475;
  }

  public static final class string {
    private string() {}

    public static int app_name = 2131886108;
    public static int custom_url_scheme = 2131886146;
    public static int default_web_client_id = 2131886147;
    public static int firebase_database_url = 2131886210;
    public static int gcm_defaultSenderId = 2131886211;
    public static int google_api_key = 2131886212;
    public static int google_app_id = 2131886213;
    public static int google_crash_reporting_api_key = 2131886214;
    public static int google_storage_bucket = 2131886215;
    public static int package_name = 2131886320;
    public static int project_id = 2131886326;
    public static int title_activity_main = 2131886334;
  }

  public static final class style {
    private style() {}

    public static int AppTheme = 2131951627;
    public static int AppTheme_NoActionBar = 2131951628;
    public static int AppTheme_NoActionBarLaunch = 2131951629;
  }

  public static final class xml {
    private xml() {}

    public static int config = 2132082689;
    public static int file_paths = 2132082690;
  }
}
