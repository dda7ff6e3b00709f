package com.telvitro.client;

/**
 * Build-time identity and feature flags.
 */
public final class BuildConfig {
    public static final String VERSION_NAME = "5.2.1-update.5817";
    public static final int VERSION_CODE = 5817;
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "update";
    public static final String APPLICATION_ID = "com.muexp.game";

    public static final String CDN_MANIFEST_URL = "";
    public static final String GAME_DATA_VERSION = "1";
    public static final int PACKAGED_ASSET_FILE_COUNT = 0;
    public static final boolean INCLUDE_GAME_DATA = false;
    public static final boolean DOWNLOAD_GAME_DATA = false;

    public static final boolean DEBUG = false;
    public static final boolean ALLOW_EMULATOR = false;
}
