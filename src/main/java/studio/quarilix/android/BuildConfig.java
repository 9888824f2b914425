package studio.quarilix.android;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "studio.quarilix.paired";
  public static final String BUILD_TYPE = "release";
  public static final boolean ACCOUNT_SANDBOX = false;
  public static final String RELAY_ORIGIN = "";
  public static final boolean ADS_ENABLED = true;
  public static final String ADMOB_BANNER_ID = "ca-app-pub-0000000000000000/0000000001";
  public static final String ADMOB_REWARDED_ID = "ca-app-pub-0000000000000000/0000000003";
  public static final String ADMOB_INTERSTITIAL_ID = "ca-app-pub-0000000000000000/0000000002";
  public static final int VERSION_CODE = 8;
  public static final String VERSION_NAME = "1.5.2";
}
