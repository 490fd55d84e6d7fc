/*
 * Prepares and loads the SDK plugin APK from the app's private files directory. loadPluginApk sets
 * the three paths and resets the cached plugin state when the host version code or the bundled SDK
 * version has moved on. It then asks the recall service and, if there is no recall, the update
 * service; every route ends in syncPluginApk. syncPluginApk promotes a downloaded update whose MD5
 * matches the stored server config, or copies the bundled asset when neither file exists, then
 * initPlugin hands the file to DLPluginManager. The static path fields are set only by
 * loadPluginApk, so it must run before the sync, clear and delete methods.
 */
package com.seldalor.sdk.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.text.TextUtils;

import com.seldalor.sdk.HttpHelper;
import com.seldalor.sdk.callback.UnionCallback;
import com.seldalor.sdk.dynamic.internal.DLPluginManager;
import com.seldalor.sdk.dynamic.internal.DLPluginPackage;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class PluginManager {

    /**
     * Bundled plugin inside the APK assets, copied out only when neither the plugin file nor an
     * update file exists.
     */
    private static String SDK_PLUGIN_IN_ASSETS = "evdelix_sdk.apk";

    /**
     * Must match UPDATE_PLUGIN_NAME and its directory in PluginUpdateManager, because that class
     * downloads to the path that sUpdatePluginApk names here.
     */
    private static final String updatePluginName = "evdelix_update_plugin.apk";

    //宿主版本
    private static final String EVDELIX_APP_CACHE_VERSION_CODE = "evdelix_app_cache_version_code";
    //宿主插件版本
    private static final String EVDELIX_SDK_CACHE_VERSION_CODE = "evdelix_sdk_cache_version_code";

    /**
     * Holds "oldVersion&newVersion", written by PluginUpdateManager after a verified download and
     * read by PluginRecallManager; it is cleared with the update config by clearCachePluginPf.
     */
    public static final String EVDELIX_SDK_PLUGIN_VERSION_OLD_AND_NEW = "evdelix_sdk_plugin_version_old_and_new";

    /**
     * sPluginApkDir 分身ApKPath 的目录路径
     * sPluginApk 分身ApK的路径
     * sUpdatePluginApk 更新后但未安装的APK路径
     */
    private static String sPluginApkDir = "";
    /**
     * File name of the plugin that is actually loaded; updates and the asset are copied onto this
     * name.
     */
    private static String sCacheApkName = "evdelix_app_plugin.apk";
    public static String sPluginApk = "";
    private static String sUpdatePluginApk = "";

    public static class PluginItem {
        public PackageInfo packageInfo;
        public String pluginPath;
        public String launcherActivityName;
        public String launcherServiceName;
    }

    /**
     * Always returns true; the real outcome arrives later through callback, after the recall and
     * update requests have finished.
     */
    public static boolean loadPluginApk(Context context, final UnionCallback<Object> callback) {
        HttpHelper.onEvent(context, "dl_sdk_start_load_plugin");
        DeviceUtil.getInstance().init(context);

        LogUtil.d("start load plugin==>>" + System.currentTimeMillis());
        // For example <filesDir>/evdelix/evdelix_app_plugin.apk and
        // <filesDir>/evdelix/evdelix_update_plugin.apk; the sync, init, clear and delete methods
        // all read these statics.
        sPluginApkDir = context.getFilesDir().getAbsolutePath() + File.separator + "evdelix";
        sPluginApk = sPluginApkDir + File.separator + sCacheApkName;
        sUpdatePluginApk = sPluginApkDir + File.separator + updatePluginName;

        File fileDir = new File(sPluginApkDir);
        // mkdir creates a single level, which is enough because the files directory already
        // exists; the update download also writes into this folder.
        if (!fileDir.exists()) {
            //如果文件夹不存在先创建子目录
            fileDir.mkdir();
        }
        // A newer host version code or a changed bundled SDK version deletes both cached files and
        // the update prefs, so the later sync falls back to copying the asset.
        if (checkOverrideUpdatePlugin(context)) {
            LogUtil.d("覆盖安装...版本更新, 用包里的插件");
            clearCachePlugin(context);
        }

        //没有更新插件文件时清除更新缓存信息
        if (!FileUtils.fileExists(sUpdatePluginApk)) {
            // With the old&new pref emptied, PluginRecallManager finds no versions and fails at
            // once, which sends the flow straight to the update check.
            clearCachePluginPf(context);
            DeviceUtil.getInstance().initSdkVer();
        }
        // Both branches of requestRecall end in syncPluginApk, so the callback is answered only
        // after one or two network calls.
        requestRecall(context, callback);
        return true;
    }

    /**
     * Default overload: a plugin that fails to load gets one retry before an exception is thrown.
     */
    public static boolean syncPluginApk(Context context, UnionCallback<Object> callback) {
        return syncPluginApk(context, false, callback);
    }

    /**
     * 同步插件APK文件
     */
    public static boolean syncPluginApk(Context context, boolean throwException, UnionCallback<Object> callback) {
        //有合法的更新插件则同步到插件；插件和更新插件都不存在则从assets复制
        try {
            File pluginApkFile = new File(sPluginApk);
            File pluginUpdateFile = new File(sUpdatePluginApk);
            LogUtil.d("宿主.......插件已存在");

            // The config is the JSON that PluginUpdateManager.saveCachePluginFile stores; if it is
            // empty or unparsable, serverPluginMd5 stays an empty string.
            String pluginUpdateConfig = PreferenceUtil.getString(context, PluginUpdateManager.EVDELIX_SDK_PLUGIN_UPDATE_CONFIG);
            String serverPluginMd5 = "";
            try {
                if (!TextUtils.isEmpty(pluginUpdateConfig)) {
                    JSONObject jsonObject = new JSONObject(pluginUpdateConfig);
                    serverPluginMd5 = jsonObject.optString("fileMd5");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            //有更新插件待同步
            if (pluginUpdateFile.exists()) {
                LogUtil.d("宿主.......更新插件也存在");
                String localPluginMd5 = FileUtils.getMd5ByFile(pluginUpdateFile);
                LogUtil.d("更新 md5 匹配：localPluginMd5=" + localPluginMd5 + ",serverPluginMd5=" + serverPluginMd5);
                // An update file is promoted only when its hash equals the announced one;
                // otherwise it is deleted and whatever plugin file already exists is loaded.
                if (serverPluginMd5.equals(localPluginMd5)) {
                    LogUtil.d("本地md5 与服务器md5 匹配，插件合法");
                    // Copying only when the contents differ means later launches with an already
                    // promoted update do not rewrite the plugin file.
                    if (!FileUtils.compareMd5(pluginApkFile, pluginUpdateFile)) {
                        LogUtil.d("宿主.......开始同步更新插件");
                        FileUtils.copyFile(pluginUpdateFile, pluginApkFile);
                    } else {
                        LogUtil.d("宿主.......更新插件已经同步过了");
                    }
                } else {
                    pluginUpdateFile.delete();
                    LogUtil.d("插件不合法，本地插件与服务器的md5不匹配");
                }
            } else if (!pluginApkFile.exists()) {
                InputStream inputStream = context.getAssets().open(SDK_PLUGIN_IN_ASSETS);
                FileUtils.copyFile(inputStream, sPluginApk);
            }
        } catch (IOException e) {
            e.printStackTrace();
            callback.onFailure(e.getMessage());
            return false;
        }
        return initPlugin(context, throwException, callback);
    }

    /**
     * The retry passes throwException as true, so a second rejected load throws instead of
     * retrying without end.
     */
    private static void retrySyncPlugin(Context context, UnionCallback<Object> callback) {
        syncPluginApk(context, true, callback);
    }

    /**
     * 检查是否覆盖安装（游戏版本号或插件版本有变化）
     */
    private static Boolean checkOverrideUpdatePlugin(Context context) {
        // Example: a cached host version 12 and a current 13 give true. With the same host version
        // 13, a cached SDK 3.5 and a current 3.6 also give true, through isUseNewPlugin. On true,
        // both current values are stored, so the next launch of the same build returns false.
        int currentGameVersion = ApkUtils.getVersionCode(context);
        int oldGameVersion = PreferenceUtil.getInt(context, EVDELIX_APP_CACHE_VERSION_CODE);
        String oldPluginSdkVersion = PreferenceUtil.getString(context, EVDELIX_SDK_CACHE_VERSION_CODE);
        String currentPluginSdkVersion = getPluginVersion(context);

        LogUtil.d("checkOverrideUpdatePlugin"
                + " currentGameVersion:" + currentGameVersion
                + ",oldGameVersion:" + oldGameVersion
                + ",oldPluginSdkVersion:" + oldPluginSdkVersion
                + ",currentPluginSdkVersion:" + currentPluginSdkVersion);


        //母包版本号和插件标识号（热更新，普通插件）只要其中一个变化就用母包
        if (currentGameVersion > oldGameVersion
                || isUseNewPlugin(currentPluginSdkVersion, oldPluginSdkVersion)) {
            //把新的值写到文件里面
            PreferenceUtil.putInt(context, EVDELIX_APP_CACHE_VERSION_CODE, currentGameVersion);
            PreferenceUtil.putString(context, EVDELIX_SDK_CACHE_VERSION_CODE, currentPluginSdkVersion);
            return true;
        }
        return false;
    }

    /**
     * Reads each version as "hot.plugin" and uses only the first two dot parts. Example: now 2.4
     * and cache 1.9 give true, because the hot parts differ. Now 1.3 and cache 1.5 give false. Now
     * 1.5 and cache 1.3 give true. A null, a single-part string or a non-numeric part throws and
     * lands in the catch.
     */
    private static boolean isUseNewPlugin(String nowSdkversion, String cacheSdkversion) {
        try {
            String[] nowSdkversionSplit = nowSdkversion.split("\\.");
            String[] cacheSdkversionSplit = cacheSdkversion.split("\\.");
            int hotVersion = Integer.parseInt(nowSdkversionSplit[0]);
            int pluginVersion = Integer.parseInt(nowSdkversionSplit[1]);
            int cacheHotVersion = Integer.parseInt(cacheSdkversionSplit[0]);
            int cachePluginVersion = Integer.parseInt(cacheSdkversionSplit[1]);

            LogUtil.d("插件判断 pluginVersion =" + pluginVersion + " cachePluginVersion = " + cachePluginVersion);

            // A change in the hot part counts in either direction, but the plugin part counts only
            // when it rises.
            if (hotVersion != cacheHotVersion || pluginVersion > cachePluginVersion) {
                LogUtil.d("使用新插件 nowSdkversion =" + nowSdkversion + " cacheSdkversion = " + cacheSdkversion);
                return true;
            }
        } catch (Exception e) {
            //版本号解析失败时使用新插件
            LogUtil.d("版本号错误使用新插件 nowSdkversion =" + nowSdkversion + " cacheSdkversion = " + cacheSdkversion);
            return true;
        }
        return false;
    }

    /**
     * 请求撤回接口，需要撤回则清除插件后重新同步，否则检查更新后再同步插件
     */
    private static void requestRecall(final Context context, final UnionCallback<Object> callback) {
        LogUtil.d("plugin==>>请求撤回接口");
        // Success means the server confirmed a recall; deleting both files and the prefs makes the
        // following sync copy the bundled asset.
        PluginRecallManager.requestRecall(context, new UnionCallback() {
            @Override
            public void onSuccess(Object o) {
                //删除本地插件和更新插件
                LogUtil.d("plugin==>>撤回插件");
                clearCachePlugin(context);
                //为了重新响应
                syncPluginApk(context, callback);
            }

            @Override
            public void onFailure(String msg) {
                LogUtil.d("plugin==>>检查更新");
                // checkUpdate calls onSuccess only after a verified download; its onFailure also
                // covers "nothing new", so the sync runs either way.
                PluginUpdateManager.checkUpdate(context, new UnionCallback() {
                    @Override
                    public void onSuccess(Object o) {
                        LogUtil.d("plugin==>>下载更新文件完成");
                        syncPluginApk(context, callback);
                    }

                    @Override
                    public void onFailure(String msg) {
                        syncPluginApk(context, callback);
                    }
                });
            }
        });
    }

    /**
     * 初始化插件
     */
    private static boolean initPlugin(Context context, boolean throwException, UnionCallback<Object> callback) {
        DLPluginManager.getInstance().init(context);
        DLPluginPackage pluginPackage = DLPluginManager.getInstance().loadApk(sPluginApk);
        // A null package means DLPluginManager rejected the file; the cache is wiped so that the
        // retry starts from the asset.
        if (pluginPackage == null) {
            LogUtil.d("加载的插件不合法, 清除插件");
            clearCachePlugin(context);
            if (throwException) {
                throw new RuntimeException("sdk plugin not legal");
            } else {
                retrySyncPlugin(context, callback);
            }

        } else {
            LogUtil.d("plugin init end time:" + System.currentTimeMillis());
            // Success is reported with an empty string; callers receive no plugin object through
            // the callback.
            callback.onSuccess("");
        }
        LogUtil.d("end load plugin==>>" + System.currentTimeMillis());
        // Returns true even after a retry; failure reaches the caller only through the callback or
        // the thrown exception.
        return true;
    }

    /**
     * 清除插件
     */
    private static void clearCachePlugin(Context context) {
        // Deletes both files and then the prefs that describe them, so no stored MD5 or version
        // pair outlives its file.
        LogUtil.d("clearCachePlugin");
        // 删除本地旧插件
        FileUtils.deleteFile(sPluginApk);
        FileUtils.deleteFile(sUpdatePluginApk);
        clearCachePluginPf(context);
    }

    //清除插件的缓存信息，是有文件才有的东西，没文件的时候清除掉
    public static void clearCachePluginPf(Context context) {
        // Empties both keys rather than removing them, so readers see an empty string and take
        // their "no update" path.
        PreferenceUtil.putString(context, PluginUpdateManager.EVDELIX_SDK_PLUGIN_UPDATE_CONFIG, "");
        PreferenceUtil.putString(context, PluginManager.EVDELIX_SDK_PLUGIN_VERSION_OLD_AND_NEW, "");
    }

    /**
     * Unlike clearCachePlugin, this leaves the update config and version prefs untouched.
     */
    public static void deletePlugin() {
        FileUtils.deleteFile(sUpdatePluginApk);
        FileUtils.deleteFile(sPluginApk);
    }


    /**
     * 获取插件版本信息
     *
     * @return 插件版本信息
     */
    private static String getPluginVersion(Context ctx) {
        String pluginVersion = "";
        // Returns an empty string when there is no config or no SDK_VERSION key.
        JSONObject config = ConfigUtils.getConfigJson(ctx);
        if (config != null) {
            pluginVersion = config.optString("SDK_VERSION");
        }
        return pluginVersion;
    }


}
