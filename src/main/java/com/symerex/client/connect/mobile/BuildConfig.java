package com.symerex.client.connect.mobile;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.symerex.client.tmobiletvhd";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "tmobile";
  public static final int VERSION_CODE = 20170310;
  public static final String VERSION_NAME = "7.8.49";
  public static final boolean STETHO_ENABLED = false;
  public static final boolean MULTIDEX_ENABLED = false;
  public static final String BUILD_USER = "jenkinsslave";
  public static final String GIT_SHA = "e22256c39c07833d96c9e550d49a80e08ada98b5";
}
