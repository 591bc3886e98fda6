package dev.recorder.app;

public final class R {
  private R() {}

  public static final class drawable {
    public static int ic_launcher = 2131034118;

    private drawable() {}
  }

  public static final class style {
    public static int Theme_Recorder = 2131361802;

    private style() {}
  }

  public static final class xml {
    public static int data_extraction_rules = 2131492864;

    public static int network_security_config = 2131492865;

    private xml() {}
  }
}
