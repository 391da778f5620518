package top.belretix.ajhir;

/** @noinspection ALL*/
public final class BuildConfig {
    
    public static final String APPLICATION_ID = "android.new.app.molek";
    
    public static final String BUILD_TYPE = "debug";
    
    public static final int VERSION_CODE = 2;
    
    public static final String VERSION_NAME = "2.1.1";
    
    public static final boolean DEBUG = Boolean.parseBoolean("true");
    
    public static final String FRONTEND_URL = "https://frontend.example";
}
