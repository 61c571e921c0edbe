package xyz.lanmeno.searxist;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "xyz.lanmeno.searxist";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 20260202;
  public static final String VERSION_NAME = "2026.02.02";
}
