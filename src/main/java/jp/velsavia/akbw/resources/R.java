package jp.velsavia.akbw.resources;

public final class R {
  private R() {}

  public static final class string {
    private string() {}

    public static final int default_notification_channel_id = 0x7f0b0049;
  }

  public static final class drawable {
    private drawable() {}

    public static final int ic_stat_default_notification = 0x7f06006e;
  }

  public static final class color {
    private color() {}

    public static final int colorAccent = 0x7f04002a;
  }
}
