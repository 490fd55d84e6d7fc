/*
 * Forwards a host game's SDK calls to a bridge implementation that lives in a separately loaded
 * plugin APK. init loads the APK, adds its path to the host Activity's and Application's
 * AssetManagers, swaps the Activity's Resources for a DLPluginResources, then creates the bridge
 * through the plugin class loader. Until that succeeds mSdkBridge is null and every forwarding
 * method does nothing, so init replays attach, create, start and resume onto the new bridge before
 * calling its init. onCreate must run before init, because it is the only place mActivity is set.
 */
package com.seldalor.sdk;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.webkit.WebView;

import com.seldalor.sdk.api.UnionPayInfo;
import com.seldalor.sdk.api.UnionSdkBridge;
import com.seldalor.sdk.api.UnionSdkCallback;
import com.seldalor.sdk.api.UnionUserInfo;
import com.seldalor.sdk.callback.UnionCallback;
import com.seldalor.sdk.dynamic.internal.DLPluginManager;
import com.seldalor.sdk.dynamic.internal.DLPluginPackage;
import com.seldalor.sdk.dynamic.internal.DLPluginResources;
import com.seldalor.sdk.dynamic.utils.WebViewResourceHelper;
import com.seldalor.sdk.utils.LogUtil;
import com.seldalor.sdk.utils.PluginManager;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.json.JSONObject;

public class DlhmUnionSdk implements UnionSdkBridge {

    /**
     * Host Activity stored by onCreate; init, addAssets and onConfigurationChanged read it, so it
     * is null until onCreate has run.
     */
    private Activity mActivity;

    /**
     * Plugin-side implementation, null until init's load succeeds; every forwarding method checks
     * it first.
     */
    private UnionSdkBridge mSdkBridge;

    /**
     * Resolved through the plugin's class loader, not the host's, so the class must be in the
     * plugin APK with an accessible no-argument constructor for newInstance.
     */
    private static final String SDK_ENTER_CLASS = "com.seldalor.launch.UnionSdkBridgeImpl";

    private static final DlhmUnionSdk INSTANCE = new DlhmUnionSdk();

    private DlhmUnionSdk() {
    }

    @Override
    public void init(final UnionSdkCallback callback) {
        // Loading reports through this callback; on failure the caller gets onInitResult(false,
        // message) and the bridge stays null.
        PluginManager.loadPluginApk(this.mActivity, new UnionCallback() {
            @Override
            public void onSuccess(Object data) {
                DLPluginPackage dlPluginPackage = DLPluginManager.getInstance().getDlPluginPackage();
                // The plugin path goes into both the Activity's and the Application's
                // AssetManager, so lookups through either context include it.
                addAssets(mActivity);

                Application app = mActivity.getApplication();
                addAssets(app);
                // mActivity.getAssets() already carries the plugin path here, so the replacement
                // Resources are built on the extended AssetManager.
                replaceResources(mActivity.getAssets(), mActivity.getResources(), mActivity, dlPluginPackage.packageName);

                WebViewResourceHelper.addChromeResourceIfNeeded(mActivity, dlPluginPackage.assetManager);

                try {
                    // Any failure from here on, including a missing class, a wrong type or an
                    // exception inside a replayed callback or init, is rethrown as a
                    // RuntimeException rather than reported through the callback.
                    mSdkBridge = (UnionSdkBridge) dlPluginPackage.classLoader.loadClass(SDK_ENTER_CLASS).newInstance();
                    // mSdkBridge is set by now, so these calls forward: the bridge receives the
                    // lifecycle it missed, in attach, create, start, resume order, before its own
                    // init.
                    onApplicationAttach(mActivity.getApplication());
                    onApplicationCreate();
                    onCreate(mActivity);
                    onStart();
                    onResume();
                    mSdkBridge.init(callback);
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }

            @Override
            public void onFailure(String message) {
                callback.onInitResult(false, message);
            }
        });
    }

    /**
     * Calls the hidden AssetManager.addAssetPath by reflection with the plugin APK path; any
     * failure is printed and swallowed.
     */
    private void addAssets(Context context) {
        try {
            new WebView(context);
            AssetManager aManager = context.getAssets();
            Method addAssetPath = aManager.getClass().getMethod("addAssetPath", String.class);
            Object result = addAssetPath.invoke(aManager, PluginManager.sPluginApk);
            LogUtil.d("addAssets：" + result);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 替换Activity的Resource
     *
     * @param resources    原始Resource
     * @param activity     被代理的Activity
     * @param pluginPkg    插件包名
     */
    private void replaceResources(AssetManager assetManager, Resources resources, Activity activity, String pluginPkg) {
        // The same resources are written into the Activity's own mResources and into the
        // mResources of its base context (mBase); a missing field or denied access is printed and
        // ignored, leaving the later assignments undone.
        DLPluginResources pluginResources = new DLPluginResources(resources, assetManager, resources.getDisplayMetrics(), resources.getConfiguration(), pluginPkg);
        Field mResources = null;
        try {
            mResources = findField(activity.getClass(), "mResources");
            mResources.setAccessible(true);
            mResources.set(activity, pluginResources);
            Field mBase = findField(activity.getClass(), "mBase");
            mBase.setAccessible(true);
            Object contextThemeWrapper = mBase.get(activity);
            Field mResourceImpl = findField(contextThemeWrapper.getClass(), "mResources");
            mResourceImpl.setAccessible(true);
            mResourceImpl.set(contextThemeWrapper, pluginResources);
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
    }


    /**
     * 暴力获取 Field
     */
    protected Field findField(Class c, String fieldName) throws NoSuchFieldException {
        // Tries public fields first, including inherited ones, then walks declared fields up the
        // superclass chain so private ancestor fields are found; if none match, the exception from
        // getField is rethrown.
        try {
            return c.getField(fieldName);
        } catch (NoSuchFieldException e) {
            Class<?> tempClass = c;
            while (tempClass != null) {
                try {
                    return tempClass.getDeclaredField(fieldName);
                } catch (NoSuchFieldException ignored) {
                    tempClass = tempClass.getSuperclass();
                }
            }
            throw e;
        }
    }

    /**
     * Re-adds the plugin asset path after a configuration change once the bridge is loaded; the
     * bridge itself is not notified.
     */
    public void onConfigurationChanged(Configuration newConfig) {
        if (mSdkBridge != null) {
            addAssets(mActivity);
        }
    }

    @Override
    public void login() {
        // Like every forwarding method here, a silent no-op before init has loaded the bridge.
        if (mSdkBridge != null) {
            mSdkBridge.login();
        }
    }

    @Override
    public void exit() {
        if (mSdkBridge != null) {
            mSdkBridge.exit();
        }
    }

    @Override
    public void logout() {
        if (mSdkBridge != null) {
            mSdkBridge.logout();
        }
    }

    @Override
    public void pay(UnionPayInfo payInfo) {
        if (mSdkBridge != null) {
            mSdkBridge.pay(payInfo);
        }
    }

    @Override
    public void uploadUserData(JSONObject data) {
        if (mSdkBridge != null) {
            mSdkBridge.uploadUserData(data);
        }
    }

    @Override
    public void onApplicationAttach(Application app) {
        if (mSdkBridge != null) {
            mSdkBridge.onApplicationAttach(app);
        }
    }

    @Override
    public void onApplicationCreate() {
        if (mSdkBridge != null) {
            mSdkBridge.onApplicationCreate();
        }
    }

    @Override
    public void onCreate(Activity activity) {
        // Stored even while the bridge is null, which is what lets a later init find the Activity.
        this.mActivity = activity;
        if (mSdkBridge != null) {
            mSdkBridge.onCreate(activity);
        }
    }

    @Override
    public void onResume() {
        if (mSdkBridge != null) {
            mSdkBridge.onResume();
        }
    }

    @Override
    public void onPause() {
        if (mSdkBridge != null) {
            mSdkBridge.onPause();
        }
    }

    @Override
    public void onRestart() {
        if (mSdkBridge != null) {
            mSdkBridge.onRestart();
        }
    }

    @Override
    public void onStart() {
        if (mSdkBridge != null) {
            mSdkBridge.onStart();
        }
    }

    @Override
    public void onStop() {
        if (mSdkBridge != null) {
            mSdkBridge.onStop();
        }
    }

    @Override
    public void onDestroy() {
        if (mSdkBridge != null) {
            mSdkBridge.onDestroy();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (mSdkBridge != null) {
            mSdkBridge.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (mSdkBridge != null) {
            mSdkBridge.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public void onLoginResponse(UnionUserInfo info) {
        if (mSdkBridge != null) {
            mSdkBridge.onLoginResponse(info);
        }
    }

    @Override
    public void openMiniGame() {
        if (mSdkBridge != null) {
            mSdkBridge.openMiniGame();
        }
    }

    public static DlhmUnionSdk getInstance() {
        return INSTANCE;
    }
}
