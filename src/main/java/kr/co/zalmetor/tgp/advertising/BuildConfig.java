package kr.co.zalmetor.tgp.advertising;

public final class BuildConfig {
  /** Whether the build type is debug or not. */
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String LIBRARY_PACKAGE_NAME = "kr.co.zalmetor.tgp.advertising";
  /** The build type this package is built with. */
  public static final String BUILD_TYPE = "debug";
}
