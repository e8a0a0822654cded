package com.garbevia.bestring;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean(null);
  public static final String APPLICATION_ID = "com.garbevia.bestring.festDemo";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "festDemo";
  public static final int VERSION_CODE = 221;
  public static final String VERSION_NAME = "4.20.41";
}
