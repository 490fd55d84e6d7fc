/*
 * Keeps one cached pairing of a zeus user id with a channel user id in shared preferences, using
 * ChannelInterface.sActivity as the context. Saving overwrites the pairing and clearing stores an
 * empty string. A lookup returns the zeus id only when the stored channel id matches the one asked
 * for. While sActivity is null, every method only logs, and the lookup returns null.
 */
package com.evdelix.union.dl_base.channelapi;

import android.text.TextUtils;

import com.evdelix.union.dl_base.utils.SPUtil;
import com.evdelix.union.dl_common.utils.LogUtil;

public class CacheManager {
    private static final String SPLIT_FLAG = "##";

    public static void saveZeusCacheData(String channelUserId, String zeusUserId) {
        if (ChannelInterface.sActivity == null) {
            LogUtil.e("CacheManager context is empty");
            return;
        }
        LogUtil.e("CacheManager saveZeusCacheData");
        // stored as "zeusUserId##channelUserId"
        String saveInfo = zeusUserId + SPLIT_FLAG + channelUserId;
        SPUtil.putString(ChannelInterface.sActivity, "cache_user_info_agent_id", saveInfo);
    }

    public static void cleaZeusCacheData() {
        if (ChannelInterface.sActivity == null) {
            LogUtil.e("CacheManager context is empty");
            return;
        }
        SPUtil.putString(ChannelInterface.sActivity, "cache_user_info_agent_id", "");
    }

    public static String getCacheZeusUserId(String channelUserId) {
        if (ChannelInterface.sActivity == null) {
            LogUtil.e("CacheManager context is empty");
            return null;
        }
        String saveInfo = SPUtil.getString(ChannelInterface.sActivity, "cache_user_info_agent_id");
        if (TextUtils.isEmpty(saveInfo)) {
            LogUtil.e("CacheManager saveInfo empty");
            return null;
        }
        LogUtil.e("CacheManager " + saveInfo);
        // For example, "z1##c1" splits into ["z1", "c1"]. If either id contains "##", the split
        // gives more than two parts, so the lookup returns null.
        String[] userIds = saveInfo.split(SPLIT_FLAG);
        if (userIds.length == 2 && channelUserId.equals(userIds[1])) {
            return userIds[0];
        }
        return null;
    }
}
