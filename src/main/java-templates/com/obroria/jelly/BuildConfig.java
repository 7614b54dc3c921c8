package com.obroria.jelly;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.obroria.jelly";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 261;
  public static final String VERSION_NAME = "2.0.261";
  public static final String CLIENT_UID = "YOUR_CLIENT_UID";
  public static final String REQUEST_ID_TOKEN = "YOUR_GOOGLE_CLIENT_ID.apps.googleusercontent.com";
  public static final String API_URL = "${api.url}";
}
