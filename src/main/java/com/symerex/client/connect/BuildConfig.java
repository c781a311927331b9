package com.symerex.client.connect;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.symerex.client.connect";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "tmobile";
  public static final String FLAVOR_APP_ID = "com.symerex.client.tmobiletvhd";
  public static final int VERSION_CODE = 1;
  public static final String VERSION_NAME = "1.0";
  public static final int POM_DB_VERSION = 1;
}
