package com.seldalor.sdk.dynamic.internal;

import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.util.DisplayMetrics;

/**
 * Resources over an asset manager that holds the plugin APK beside the host's own.
 */
public class DLPluginResources extends Resources {

    public DLPluginResources(Resources hostResources, AssetManager assets, DisplayMetrics metrics,
                             Configuration config, String pluginPackage) {
        super(assets, metrics, config);
    }
}
