package com.GalmeTro.android;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.sampleshop.android";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 1400000;
  public static final String VERSION_NAME = "3.14.0";
}
