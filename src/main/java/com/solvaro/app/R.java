package com.solvaro.app;

public final class R {
  private R() {}

  public static final class string {
    private string() {}

    public static int about_copyright = 2130837504;
    public static int about_made_by = 2130837505;
    public static int app_name = 2130837506;
    public static int developer_name = 2130837507;
    public static int website = 2130837508;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 2130771968;
  }

  public static final class style {
    private style() {}

    public static int SolvaroTheme = 2130903040;
  }
}
