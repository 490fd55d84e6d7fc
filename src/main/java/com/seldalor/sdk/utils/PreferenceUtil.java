/*
 * Static get and put wrappers over one private SharedPreferences file, which is opened again from
 * the given Context on every call. Missing keys read as 0 or as the empty string. Writes use
 * apply, so the change is visible in memory at once but is stored to disk asynchronously.
 */
package com.seldalor.sdk.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The union SDK's own SharedPreferences file.
 */
public class PreferenceUtil {
    private static final String SP_NAME = "union_sdk_sp";

    private static SharedPreferences sp(Context context) {
        return context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
    }

    public static int getInt(Context context, String key) {
        return sp(context).getInt(key, 0);
    }

    public static void putInt(Context context, String key, int value) {
        sp(context).edit().putInt(key, value).apply();
    }

    public static String getString(Context context, String key) {
        return sp(context).getString(key, "");
    }

    public static void putString(Context context, String key, String value) {
        sp(context).edit().putString(key, value).apply();
    }
}
