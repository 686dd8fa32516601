package mobi.cybelia.android.smartcontacts;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "mobi.cybelia.android.smartcontacts.pro";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "googlePro";
  public static final int VERSION_CODE = 67;
  public static final String VERSION_NAME = "1.2.1.44";
  // Fields from product flavor: google
  public static final String FLAVOR_market = "google";
  public static final String MARKET_VERSION = "google";
  public static final String GOOGLE_ANALYTICS_KEY = "YOUR_GOOGLE_ANALYTICS_KEY";
  public static final String FLURRY_KEY = "YOUR_FLURRY_KEY";
  public static final String TAP_JOY_KEY = "YOUR_TAP_JOY_KEY";
  public static final String MAT_ADVERTISER_ID = "YOUR_MAT_ADVERTISER_ID";
  public static final String MAT_CONVERSION_KEY = "YOUR_MAT_CONVERSION_KEY";
  public static final String MARKET_URL = "https://play.google.com/store/apps/details?id=";
  public static final String GOOGLE_SENDER_ID = "YOUR_GOOGLE_SENDER_ID";
  // Fields from product flavor: pro
  public static final String FLAVOR_version = "pro";
}
