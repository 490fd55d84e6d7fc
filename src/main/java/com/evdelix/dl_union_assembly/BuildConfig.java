package com.evdelix.dl_union_assembly;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
    public static final boolean DEBUG = Boolean.parseBoolean("true");
    public static final String LIBRARY_PACKAGE_NAME = "com.evdelix.dl_union_assembly";
    public static final String BUILD_TYPE = "debug";
    public static final String FLAVOR = "xy_assemble_sdkWithUpdateWithoutApplicationWithAgreementSplashXyOnlineApp";
    public static final int VERSION_CODE = 1;
    public static final String VERSION_NAME = "1.0";
    public static final String FLAVOR_app = "xy_assemble_sdk";
    public static final String FLAVOR_application = "withoutApplication";
    public static final String FLAVOR_splash = "withAgreementSplash";
    public static final String FLAVOR_sdk = "xy";
    public static final String FLAVOR_env = "online";
    public static final String FLAVOR_switch = "withUpdate";
    public static final String FLAVOR_dex = "app";
    @Deprecated
    public static final String APPLICATION_ID = "com.evdelix.dl_union_assembly";
}
