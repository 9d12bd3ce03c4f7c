package app.ralnotor.wallet.beta;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "app.ralnotor.wallet.beta";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 61;
  public static final String VERSION_NAME = "0.6.40-office-dev";
  public static final String OFFICE_API_ORIGIN = "https://wallet-office.example/office-api";
  public static final String OFFICE_ENVIRONMENT = "sandbox";
  public static final boolean OFFICE_MVP_ENABLED = true;
  public static final boolean OFFICE_TEST_SCREENSHOTS = true;
  public static final boolean OFFICE_PAYNARA_THB_WALLET_FLOW = true;
  public static final boolean OFFICE_PAYNARA_THB_CHECK_ENABLED = true;
  public static final boolean OFFICE_PAYNARA_THB_PRODUCTION_CHECK = true;
  public static final String OFFICE_PAYNARA_THB_WALLET_SUBJECT = "YOUR_PAYNARA_WALLET_SUBJECT";
}
