/*
 * Saves and reads strings in one private preferences file. apply writes asynchronously, and a key
 * that was never stored reads back as an empty string.
 */
package com.evdelix.union.dl_base.utils;

import android.content.Context;

/**
 * Strings kept in the app's own SharedPreferences file.
 */
public class SPUtil {
    private static final String SP_NAME = "dl_base_sp";

    public static void putString(Context context, String key, String value) {
        context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE).edit().putString(key, value).apply();
    }

    public static String getString(Context context, String key) {
        return context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE).getString(key, "");
    }
}
