package com.jalnetra.photo;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.jalnetra.photo";
  public static final String BUILD_TYPE = "storeRelease";
  public static final String VERSION_NAME = "1.1.2";
  public static final int VERSION_CODE = 17;
  public static final String UPDATE_DISTRIBUTION = "STORE";
  public static final String PHOTO_API_BASE_URL = "https://www.photo-api.example/photo-server/api/v1/";
  public static final String WECHAT_APP_ID = "";
}
