package nl.galvinor.app;

public final class BuildConfig {
    public static final boolean BLUETOOTH = false;
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "nl.zoekendoor.app";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "zoekendoor";
    public static final String APK_NAME = "zoekendoor";
    public static final String UPDATE_URL = "https://app.example";
    public static final String ORIGIN = "https://app.example";
    public static final String LATEST = "zoekendoor.json";
    public static final String VERSION_NAME = "1.6";
    public static final int VERSION_CODE = 7;
}
