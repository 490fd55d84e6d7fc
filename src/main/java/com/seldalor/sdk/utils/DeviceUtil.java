package com.seldalor.sdk.utils;

import android.content.Context;

import org.json.JSONObject;

/**
 * Device and SDK facts the plugin loader reports.
 */
public class DeviceUtil {
    private static final DeviceUtil INSTANCE = new DeviceUtil();

    private Context context;
    private String sdkVer = "";

    public static DeviceUtil getInstance() {
        return INSTANCE;
    }

    public void init(Context context) {
        this.context = context.getApplicationContext();
    }

    /**
     * Takes the plugin SDK version from the assets config.
     */
    public void initSdkVer() {
        JSONObject config = ConfigUtils.getConfigJson(context);
        sdkVer = config == null ? "" : config.optString("SDK_VERSION");
    }

    public String getSdkVer() {
        return sdkVer;
    }
}
