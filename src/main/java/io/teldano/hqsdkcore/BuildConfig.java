package io.teldano.hqsdkcore;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  @Deprecated
  public static final String APPLICATION_ID = "io.teldano.hq_core";
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String LIBRARY_PACKAGE_NAME = "io.teldano.hq_core";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "";
  public static final int VERSION_CODE = 1;
  public static final String VERSION_NAME = "2.0.0-alpha03";
  public static final Integer SCHEME_VERSION = 18;
  public static final String SP_NAME = "sw_sdk";
  public static final String HQM_LOGIN = "<hqm-login>";
  public static final String HQM_PWD = "<hqm-password>";
}
