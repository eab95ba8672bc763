package capacitor.cordova.android.plugins;

public final class R {
  private R() {}

  public static final class id {
    private id() {}

    public static int closeBtn = 2131361906;
    public static int fullscreen_content_controls = 2131362029;
    public static int loadingBar = 2131362069;
    public static int photoView = 2131362175;
    public static int shareBtn = 2131362216;
    public static int titleTxt = 2131362288;
  }

  public static final class layout {
    private layout() {}

    public static int activity_photo = 2131558429;
  }

  public static final class xml {
    private xml() {}

    public static int camera_provider_paths = 2132082688;
  }
}
