package com.dordatia.operator;

public final class BuildConfig {
    public static final boolean DEBUG = Boolean.parseBoolean("false");
    public static final String APPLICATION_ID = "com.example.operator.googleMapSample";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "googleMapSampleLink";
    public static final int VERSION_CODE = 249;
    public static final String VERSION_NAME = "1.1.31.11";
    public static final String APP_NAME_SETUP_NAME = "googleMapSample";
    public static final String PLATFORM = "CN";
    public final static int PLATFORM_CODE = 2;
    public static final String[] MQTT_ADDRESS ={"platform.example 1883"};
    public static final String ECS = "CN";
    public static final String CHECK_UPDATE_URL = "http://updates.example:888";

    public static final boolean LOG_DEBUG = false;
    public static final String SPALASH_NAME = "Sample Link";
    public static final String URL_BASE =
            "https://platform.example:8443";

}
