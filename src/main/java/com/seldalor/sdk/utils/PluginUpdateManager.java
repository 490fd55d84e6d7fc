/*
 * Checks the server for a newer plugin and downloads it to the update path that PluginManager
 * syncs from. On ret 1, checkUpdate records the announced MD5 and version in prefs. It skips the
 * download when the file already there has that MD5, and otherwise downloads it. The callback gets
 * onSuccess only after a download whose hash matches, at which point the "old&new" version pair is
 * stored for the recall check; every other path ends in onFailure. The static methods do not use
 * the singleton.
 */
package com.seldalor.sdk.utils;

import android.content.Context;
import android.text.TextUtils;

import com.seldalor.common.config.Url;
import com.seldalor.sdk.callback.UnionCallback;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 负责处理插件更新管理
 */

public class PluginUpdateManager {

    private static PluginUpdateManager mInstance;
    private static final String SDK_HOST_VERSION = "1";  //保留字段，暂时没有用
    private static final int SDK_TYPE = 1;
    private static final int YSDK_TYPE = 2;  //ysdk 的类型
    public static final String EVDELIX_SDK_PLUGIN_UPDATE_CONFIG = "evdelix_sdk_plugin_update_config";

    /**
     * The directory and name must match PluginManager's sPluginApkDir and updatePluginName,
     * because PluginManager reads the file written here.
     */
    private static final String UPDATE_PLUGIN_END_DIR_PATH = "evdelix";  //和plugin一样
    private static final String UPDATE_PLUGIN_NAME = "evdelix_update_plugin.apk";

    private PluginUpdateManager() {
    }

    public static synchronized PluginUpdateManager getInstance() {
        if (mInstance == null) {
            mInstance = new PluginUpdateManager();
        }
        return mInstance;
    }

    public void init() {

    }

    public static void checkUpdate(final Context context, final UnionCallback callBack) {
        Map<String, Object> map = new HashMap<>();
        map.put("sdk_type", 4);
        BHttpUtil.getInstance(context).post(Url.GET_PLUGIN_UPDATE_INFO, map, true, false, true, false, new UnionCallback() {
            @Override
            public void onSuccess(Object o) {
                try {
                    JSONObject jsonObject = new JSONObject(o.toString());
                    LogUtil.d("checkUpdate:" + o);
                    // The default of -1 makes a missing ret count as "no update".
                    int ret = jsonObject.optInt("ret", -1);
                    if (ret == 1) {   //有更新
                        // getJSONObject throws when content is missing, and the catch turns that
                        // into onFailure.
                        JSONObject contentObj = jsonObject.getJSONObject("content");
                        String fileMd5 = contentObj.optString("file_md5");
                        String sdkVersion = contentObj.optString("sdk_version");
                        String url = contentObj.optString("url");
                        // checkPlugin stores the announced MD5 before any download, so the value
                        // PluginManager compares against is already set even if the download
                        // fails.
                        if (checkPlugin(context, url, fileMd5, sdkVersion)) {
                            PluginUpdateManager.downloadNewPlugin(context, url, sdkVersion, fileMd5, callBack);
                        } else { //更新插件已存在且md5一致，不需要下载
                            callBack.onFailure("");
                        }
                    } else {
                        callBack.onFailure("");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    callBack.onFailure("");
                }
            }

            @Override
            public void onFailure(String msg) {
                callBack.onFailure("");
            }
        });
    }


    /**
     * Returns false only when an update file exists and its hash equals a non-empty announced MD5.
     * A file with a different hash is deleted first so that the download starts clean. An empty
     * MD5 or a hashing error falls through to true.
     */
    private static boolean checkPlugin(Context context, String url, String fileMd5, String sdkVersion) {
        saveCachePluginFile(context, fileMd5, sdkVersion);
        LogUtil.d("requestPluginUpdate has new plugin:" + url);

        String hotFilePath = context.getFilesDir().getAbsolutePath() + File.separator + UPDATE_PLUGIN_END_DIR_PATH + File.separator + UPDATE_PLUGIN_NAME;
        File hotFile = new File(hotFilePath);
        if (hotFile.exists()) {//如果已经存在，md5 是不是一样的，
            LogUtil.d("插件已经存在");
            try {
                String md5 = FileUtils.getMd5ByFile(hotFile);
                if (!TextUtils.isEmpty(fileMd5)) {
                    if (fileMd5.equals(md5)) {  //md5一样的，就不更新
                        LogUtil.d("插件已经存在 并且md5 一模一样");
                        return false;
                    } else {
                        LogUtil.d("插件已经存在 但是md5 不一样");
                        FileUtils.deleteFile(hotFile.getAbsolutePath());
                        return true;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return true;
    }


    /**
     * Stores the MD5 under fileMd5 rather than the server's file_md5, because
     * PluginManager.syncPluginApk reads that key.
     */
    private static void saveCachePluginFile(Context context, String md5, String sdkVersion) {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("fileMd5", md5);
            jsonObject.put("sdk_version", sdkVersion);
            PreferenceUtil.putString(context, EVDELIX_SDK_PLUGIN_UPDATE_CONFIG, jsonObject.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void downloadNewPlugin(final Context context, String url, final String sdkVersion, final String fileMd5, final UnionCallback callBack) {
        LogUtil.d("start downloadNewPlugin");
        // A non-empty url must start with http before anything is downloaded.
        if (!TextUtils.isEmpty(url) && !url.startsWith("http")) {
            LogUtil.d("url不合法");
            callBack.onFailure("");
            return;
        }
        final String updatePluginPath = context.getFilesDir().getAbsolutePath() + File.separator + UPDATE_PLUGIN_END_DIR_PATH + File.separator + UPDATE_PLUGIN_NAME;
        BHttpUtil.getInstance(context).download(url, updatePluginPath, new UnionCallback() {
            @Override
            public void onSuccess(Object o) {
                File updatePlugin = new File(updatePluginPath);
                // The downloaded file is hashed again and must equal the announced MD5 before it
                // counts as a success.
                if (updatePlugin.exists()) {
                    String md5 = FileUtils.getMd5ByFile(updatePlugin);
                    if (md5.equals(fileMd5)) {
                        //存储 旧版本号&新版本号
                        PreferenceUtil.putString(context, PluginManager.EVDELIX_SDK_PLUGIN_VERSION_OLD_AND_NEW,
                                DeviceUtil.getInstance().getSdkVer() + "&" + sdkVersion);
                        LogUtil.d("downloadNewPlugin onSuccess");
                        // The version pair stored just above is what lets a later launch ask
                        // PluginRecallManager whether this update is withdrawn.
                        callBack.onSuccess("");
                    } else {
                        //下载文件的md5不匹配
                        callBack.onFailure("");
                    }

                } else {
                    LogUtil.d("downloadNewPlugin no exists");
                    callBack.onFailure("");
                }
            }

            @Override
            public void onFailure(String msg) {
                LogUtil.d("downloadNewPlugin onFail");
                callBack.onFailure("");
            }
        });
    }

}
