package com.velnobex.mobilephotosapp;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.velnobex.mobilephotosapp.phoenix";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "";
  public static final int VERSION_CODE = 1060000;
  public static final String VERSION_NAME = "1.6.0.0";
  public static final String INSTABUG_APP_TOKEN = "YOUR_INSTABUG_APP_TOKEN";
  public static final String LL_BUILD_CONFIG = "RELEASE";
}
