package com.fensatec.libweixinpay;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String LIBRARY_PACKAGE_NAME = "com.fensatec.libweixinpay";
  public static final String BUILD_TYPE = "debug";
  public static final int VERSION_CODE = 1;
  public static final String VERSION_NAME = "1.0";
  public static final String FN_WX_ORDER_CGI = "http://orders-beta.example/wxpay/v2/app_order";
  public static final String FN_WX_APP_ID = "YOUR_WX_APP_ID";
}
