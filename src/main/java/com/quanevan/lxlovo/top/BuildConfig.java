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

    /** Website URL, ending in "/"; the system property lxlovo.site points the app at another server. */
    public static final String SITE_URL = System.getProperty("lxlovo.site", "https://forum.example/");

    /** Backend API URL */
    public static final String API_URL = SITE_URL + "api.php";
}
