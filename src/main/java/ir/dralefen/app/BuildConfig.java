package ir.dralefen.app;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "ir.dralefen.app";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "direct";
    public static final int VERSION_CODE = 3;
    public static final String VERSION_NAME = "1.2.0";
    public static final String STORE = "direct";
    public static final String BAZAAR_RSA = "";
    public static final boolean WEB_DEBUG = false;
}
