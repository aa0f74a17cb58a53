package com.solvaro.app;

public final class BuildConfig {
  public static final String APPLICATION_ID = "com.solvaro.app";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "2.1.1";
  public static final int VERSION_CODE = 7;
  public static final boolean DEBUG = false;
}
