package dev.recorder.app;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "dev.recorder.app";
  public static final String BUILD_TYPE = "debug";
  public static final int VERSION_CODE = 215219836;
  public static final String VERSION_NAME = "0.2.215219836";
}
