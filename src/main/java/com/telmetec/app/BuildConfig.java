package com.telmetec.app;

public final class BuildConfig {
  public static final boolean ADMIN_ENABLED = false;
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "com.telmetec.app";
  public static final String BUILD_TYPE = "debug";
  public static final String FLAVOR = "user";
  public static final int VERSION_CODE = 8;
  public static final String VERSION_NAME = "1.2";
}
