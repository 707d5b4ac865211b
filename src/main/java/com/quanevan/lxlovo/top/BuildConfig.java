package com.quanevan.lxlovo.top;

/**
 * Compile-time configuration.
 */
public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.quanevan.lxlovo.top";
    public static final String BUILD_TYPE = "release";
    public static final int VERSION_CODE = 132;
    public static final String VERSION_NAME = "1.5.2";

    /** Backend API URL */
    public static final String API_URL = "https://forum.example/api.php";

    /** Website URL */
    public static final String SITE_URL = "https://forum.example/";
}
