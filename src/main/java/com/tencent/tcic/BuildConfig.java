package com.tencent.tcic;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean(null);
  @Deprecated
  public static final String APPLICATION_ID = "com.tencent.tcic";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "";
  public static final int VERSION_CODE = -1;
  public static final String VERSION_NAME = "1.8.5";
  public static final String LIBRARY_PACKAGE_NAME = "com.tencent.tcic";
}
