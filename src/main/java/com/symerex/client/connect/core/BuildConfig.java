package com.symerex.client.connect.core;

/**
 * Automatically generated file. Do not modify.
 */
public final class BuildConfig {
  public static final String APPLICATION_ID = "com.symerex.client.connect.core";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "tmobile";
  public static final int VERSION_CODE = 1;
  public static final String VERSION_NAME = "1.0";
  // Fields from product flavor: tmobile
  public static final String FLAVOR_APP_ID = "com.symerex.client.tmobiletvhd";
  // Fields from build type: release
  public static final boolean DEBUG = false;
  public static final String BUILD_USER = "jenkinsslave";
  public static final boolean MULTIDEX_ENABLED = true;
  public static final String GIT_SHA = "e22256c39c07833d96c9e550d49a80e08ada98b5";
  public static final boolean STETHO_ENABLED = false;
}
