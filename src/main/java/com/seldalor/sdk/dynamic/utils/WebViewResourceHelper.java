package com.seldalor.sdk.dynamic.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.res.AssetManager;
import android.os.Build;
import android.webkit.WebView;

import com.seldalor.sdk.utils.LogUtil;

import java.lang.reflect.Method;

/**
 * The plugin's WebViews need the WebView package's resources in the plugin's assets.
 */
public class WebViewResourceHelper {

    /**
     * Adds the installed WebView package's APK to the assets, when there is one.
     */
    public static void addChromeResourceIfNeeded(Context context, AssetManager assetManager) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }
        PackageInfo webViewPackage = WebView.getCurrentWebViewPackage();
        if (webViewPackage == null || webViewPackage.applicationInfo == null) {
            return;
        }
        try {
            Method addAssetPath = AssetManager.class.getMethod("addAssetPath", String.class);
            addAssetPath.invoke(assetManager, webViewPackage.applicationInfo.sourceDir);
        } catch (Exception e) {
            LogUtil.d("addChromeResourceIfNeeded: " + e);
        }
    }
}
