package com.calnetia;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.calnetia";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR_COMBINED = "vpn99Store";
  public static final String FLAVOR = "vpn99";
  public static final String FLAVOR_STORE = "store";
  public static final int VERSION_CODE = 316002;
  public static final String VERSION_NAME = "3.16";
}
