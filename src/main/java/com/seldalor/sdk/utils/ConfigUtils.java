/*
 * Reads a JSON config file bundled in the app's assets into a JSONObject, which
 * DeviceUtil.initSdkVer uses for the SDK version.
 */
package com.seldalor.sdk.utils;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import org.json.JSONObject;

public class ConfigUtils {
    private static final String CONFIG_FILE = "evdelix_chameleon/sdk_config.json";

    /**
     * The SDK config from the assets, null when it is missing or no JSON.
     */
    public static JSONObject getConfigJson(Context context) {
        try {
            InputStream in = context.getAssets().open(CONFIG_FILE);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int len;
            // The inner finally closes the asset stream even when a read fails, and the outer
            // catch then turns any I/O or JSON parse error into a logged null.
            try {
                while ((len = in.read(buffer)) != -1) {
                    out.write(buffer, 0, len);
                }
            } finally {
                in.close();
            }
            // Decoding as UTF-8 happens only after the whole file is buffered, so a multi-byte
            // character split across two 1024-byte reads still decodes correctly.
            return new JSONObject(new String(out.toByteArray(), "UTF-8"));
        } catch (Exception e) {
            LogUtil.d("getConfigJson: " + e);
            return null;
        }
    }
}
