package com.melteto.ilmconnect;

public final class BuildConfig {
    public static final boolean DEBUG = Boolean.parseBoolean("true");
    public static final String APPLICATION_ID = "com.melteto.ilmconnect";
    public static final String BUILD_TYPE = "debug";
    public static final int VERSION_CODE = 30;
    public static final String VERSION_NAME = "1.25.2";
    public static final String FIREBASE_PROJECT_ID = "YOUR_FIREBASE_PROJECT_ID";
    public static final String FIREBASE_API_KEY = "YOUR_FIREBASE_API_KEY";
    public static final String FIREBASE_APP_ID = "YOUR_FIREBASE_APP_ID";
    public static final String FIREBASE_SENDER_ID = "YOUR_FIREBASE_SENDER_ID";
    public BuildConfig() {}
}
