package com.melsavio.texteditor;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.melsavio.texteditor.phoenixos";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "phoenixos";
  public static final int VERSION_CODE = 14000;
  public static final String VERSION_NAME = "1.4.0";
}
