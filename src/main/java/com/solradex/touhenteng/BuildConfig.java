package com.solradex.touhenteng;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "com.solradex.touhenteng";
  public static final String BUILD_TYPE = "debug";
  public static final int VERSION_CODE = 13;
  public static final String VERSION_NAME = "1.0.12";
  public static final boolean DIRICHLET_DEBUG = false;
  public static final long DIRICHLET_MEDIA_ID = 0L;
  public static final String DIRICHLET_MEDIA_KEY = "YOUR_DIRICHLET_MEDIA_KEY";
  public static final String DIRICHLET_MEDIA_NAME = "悟空头很疼";
  public static final String DIRICHLET_TREASURY_SPACE_ID = "1065380";
  public static final String DIRICHLET_SKILL_REFRESH_SPACE_ID = "1065379";
  public static final String DIRICHLET_STAMINA_SPACE_ID = "1065365";
  public static final String DIRICHLET_REVIVE_SPACE_ID = "1065381";
  public static final String DIRICHLET_HOE_SPACE_ID = "1065376";
  public static final String DIRICHLET_SPIRIT_SPACE_ID = "1065377";
  public static final String DIRICHLET_HAND_COIN_SPACE_ID = "1065378";
  public static final String TAPTAP_CLIENT_TOKEN = "YOUR_TAPTAP_CLIENT_TOKEN";
  public static final String TAPTAP_CLIENT_ID = "YOUR_TAPTAP_CLIENT_ID";
  public static final String DIRICHLET_DOUBLE_COIN_SPACE_ID = "1065408";
  public static final String DIRICHLET_XUMINGDAN_SPACE_ID = "1065382";
}
