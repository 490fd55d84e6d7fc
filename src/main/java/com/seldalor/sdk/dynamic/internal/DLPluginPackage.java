package com.seldalor.sdk.dynamic.internal;

import android.content.res.AssetManager;

/**
 * A loaded plugin APK: its package name, its assets and its class loader.
 */
public class DLPluginPackage {
    public final String packageName;
    public final AssetManager assetManager;
    public final ClassLoader classLoader;

    public DLPluginPackage(String packageName, AssetManager assetManager, ClassLoader classLoader) {
        this.packageName = packageName;
        this.assetManager = assetManager;
        this.classLoader = classLoader;
    }
}
