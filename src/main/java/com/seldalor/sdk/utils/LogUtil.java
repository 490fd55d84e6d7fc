/*
 * Sends debug messages to Android's log under one fixed tag.
 */
package com.seldalor.sdk.utils;

import android.util.Log;

public class LogUtil {
    private static final String TAG = "UnionSdk";

    public static void d(String msg) {
        Log.d(TAG, msg);
    }
}
