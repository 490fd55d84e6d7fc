/*
 * Process-wide loader, created eagerly, that keeps the application context and the last plugin
 * loaded. init must run before loadApk, since loadApk takes the package manager, the dex directory
 * and the parent class loader from that context. Each successful loadApk replaces the stored
 * package.
 */
package com.seldalor.sdk.dynamic.internal;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.res.AssetManager;

import com.seldalor.sdk.utils.LogUtil;

import dalvik.system.DexClassLoader;

import java.lang.reflect.Method;

/**
 * Loads the plugin APK: reads its package, opens its assets and gives it a class loader.
 */
public class DLPluginManager {
    private static final DLPluginManager INSTANCE = new DLPluginManager();

    private Context context;
    private DLPluginPackage dlPluginPackage;

    public static DLPluginManager getInstance() {
        return INSTANCE;
    }

    public void init(Context context) {
        // Keeping the application context means the singleton does not hold on to a passed
        // activity.
        this.context = context.getApplicationContext();
    }

    /**
     * The loaded plugin, or null when the file is no loadable APK.
     */
    public DLPluginPackage loadApk(String apkPath) {
        PackageInfo packageInfo = context.getPackageManager().getPackageArchiveInfo(apkPath, 0);
        if (packageInfo == null) {
            LogUtil.d("loadApk: no package in " + apkPath);
            return null;
        }
        try {
            // addAssetPath is reached by reflection because it is not public API; the new asset
            // manager starts with only the plugin APK.
            AssetManager assetManager = AssetManager.class.newInstance();
            Method addAssetPath = AssetManager.class.getMethod("addAssetPath", String.class);
            addAssetPath.invoke(assetManager, apkPath);
            String dexDir = context.getDir("dex", Context.MODE_PRIVATE).getAbsolutePath();
            // Optimized dex goes to the app's private dex directory, and no native library path is
            // given. The host's class loader is the parent, so classes the host has are found
            // there first.
            ClassLoader classLoader = new DexClassLoader(apkPath, dexDir, null, context.getClassLoader());
            dlPluginPackage = new DLPluginPackage(packageInfo.packageName, assetManager, classLoader);
            return dlPluginPackage;
        } catch (Exception e) {
            // Any reflection or loader failure also returns null and leaves the previously stored
            // package in place.
            LogUtil.d("loadApk: " + e);
            return null;
        }
    }

    public DLPluginPackage getDlPluginPackage() {
        return dlPluginPackage;
    }
}
