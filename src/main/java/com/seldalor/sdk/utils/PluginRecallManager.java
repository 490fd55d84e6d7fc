/*
 * Asks the server whether the last installed plugin update should be withdrawn, and reports
 * onSuccess only when the response has ret 1 and content.status true. The old version comes from
 * the "old&new" pref written after a verified download. With no such pref, or one that does not
 * split into exactly two parts, it answers onFailure(null) without a network call. An empty body,
 * another ret, bad JSON or a network error all answer onFailure with an empty message.
 */
package com.seldalor.sdk.utils;

import android.content.Context;
import android.text.TextUtils;

import com.seldalor.common.config.Url;
import com.seldalor.sdk.callback.UnionCallback;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * 负责处理分身回收管理(与PluginUpdateManager相对)
 */

public class PluginRecallManager {


    /**
     * 请求  sdk recall  接口
     */
    public static void requestRecall(final Context context, final UnionCallback callBack) {
        String versions = PreferenceUtil.getString(context, PluginManager.EVDELIX_SDK_PLUGIN_VERSION_OLD_AND_NEW);
        if (TextUtils.isEmpty(versions)) {
            callBack.onFailure(null);
            return;
        }
        // Example: "3.5&3.6" splits into old 3.5 and new 3.6, and only 3.5 is sent as
        // old_sdk_version.
        String[] versionsArray = versions.split("&");
        if (versionsArray.length != 2) {
            LogUtil.d("requestRecall:"+versionsArray.length);
            callBack.onFailure(null);
            return;
        }
        String sdk_version = versionsArray[0];
        String sdk_type = "1";
        Map<String, Object> map = new HashMap<>();
        map.put("sdk_type", sdk_type);
        map.put("old_sdk_version", sdk_version);
        BHttpUtil.getInstance(context).post(Url.RECALL_URL, map, true, false, true, false, new UnionCallback<String>() {
            @Override
            public void onSuccess(String result) {
                if (!TextUtils.isEmpty(result)) {
                    try {
                        JSONObject jsonObject =new JSONObject(result);
                        int ret = jsonObject.optInt("ret");
                        LogUtil.d("检查插件是否需要撤回:"+result);
                        if (ret==1) {   //根据状态确认是否撤回
                            JSONObject contentObj = jsonObject.optJSONObject("content");
                            // A missing content object makes this line throw inside the try, which
                            // ends in onFailure.
                            boolean status = contentObj.optBoolean("status");
                            if (status) {
                                callBack.onSuccess(null);
                            } else {
                                callBack.onFailure("");
                            }
                        } else {
                            callBack.onFailure("");
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        callBack.onFailure("");
                    }
                    // Logged after either branch, including after a parse failure.
                    LogUtil.d("onSuccess:"+result);
                } else {
                    callBack.onFailure("");
                }
            }

            @Override
            public void onFailure(String msg) {
                LogUtil.d("onFailure:"+msg);
                callBack.onFailure("");
            }
        });
    }
}
