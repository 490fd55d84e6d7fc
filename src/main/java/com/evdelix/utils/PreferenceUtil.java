/*
 * Reads and writes strings in a private preferences file kept apart from SPUtil's. An unset key
 * reads as an empty string, and writes are applied asynchronously.
 */
package com.evdelix.utils;

import android.content.Context;

public class PreferenceUtil {
    private static final String SP_NAME = "evdelix_update";

    public static String getString(Context context, String key) {
        return context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE).getString(key, "");
    }

    public static void putString(Context context, String key, String value) {
        context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE).edit().putString(key, value).apply();
    }
}
