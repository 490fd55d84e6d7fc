/*
 * Reads values from the application's manifest meta-data. The typed getters go through getValue
 * and getMetaData, which fetch the meta-data Bundle once and keep it in a static field for every
 * later call. getXmlTagWithKey instead asks the package manager again on each call. A missing key
 * gives null, false or the given default, and the casts in getBooleanValue and getIntValue throw
 * ClassCastException when the stored value has another type.
 */
package com.evdelix.union.dl_base.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

/**
 * 用于从 AndroidManifest 中读取参数
 */
public class XmlUtils {
    /**
     * Stays null when the lookup fails or the app declares no meta-data, so getMetaData retries
     * the lookup on the next call.
     */
    private static Bundle metaData;

    /**
     * 获取 String 类型的参数
     */
    public static String getStringValue(Context context, String key) {
        Object metaDataObj = getValue(context, key);
        if (metaDataObj != null) {
            // Converts values that are not strings as well, so an integer entry of 10 returns
            // "10".
            return String.valueOf(metaDataObj);
        }
        return null;
    }

    /**
     * 获取 Boolean 类型参数，不存在时返回 false
     */
    public static boolean getBooleanValue(Context context, String key) {
        Object metaDataObj = getValue(context, key);
        if (metaDataObj != null) {
            return (Boolean) metaDataObj;
        }
        return false;
    }

    /**
     * 获取 Int 类型的参数，不存在时返回 defaultValue
     */
    public static int getIntValue(Context context, String key, int defaultValue) {
        Object metaDataObj = getValue(context, key);
        if (metaDataObj != null) {
            return (Integer) metaDataObj;
        }
        return defaultValue;
    }

    private static Object getValue(Context context, String key) {
        Bundle meta = getMetaData(context);
        if (meta != null) {
            return meta.get(key);
        }
        return null;
    }

    private static Bundle getMetaData(Context context) {
        if (metaData != null) {
            return metaData;
        }
        try {
            ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(),
                    PackageManager.GET_META_DATA);
            metaData = appInfo.metaData;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return metaData;
    }


    /**
     * Returns an empty string, not null, when the tag or the meta-data is absent, and converts any
     * stored type with toString, so an integer 5 becomes "5".
     */
    public static String getXmlTagWithKey(Context context, String tag) {
        String tagValue = "";
        try {
            ApplicationInfo info = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            if (info.metaData != null && info.metaData.get(tag) != null) {
                tagValue = info.metaData.get(tag).toString();
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return tagValue;
    }

}
