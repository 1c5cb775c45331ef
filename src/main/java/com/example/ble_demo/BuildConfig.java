package com.example.ble_demo;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.example.ble_demo";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 10242;
  public static final String VERSION_NAME = "1.2.42";
  // Fields from build type: release
  public static final String BLE_PROTOCOL_VERSION = "2.2.10";
}
