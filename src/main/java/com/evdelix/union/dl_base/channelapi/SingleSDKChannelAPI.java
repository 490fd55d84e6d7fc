/*
 * Gives a single-SDK channel its default behaviour. The nested abstract SingleSDK keeps the
 * logged-in user and the current role in one DLUserInfo, answers most interface calls with a
 * no-op, false or an empty value, and leaves buy to each subclass. onCreate must run first,
 * because it stores the activity in the static ChannelInterface.sActivity, which initCfg then
 * reads to look up the channel id that it publishes to UnionSdkInfo. Login responses fill the user
 * fields through onLoginRsp, and uploadUserData merges role fields that getCurRoleInfo later
 * returns as JSON.
 */
package com.evdelix.union.dl_base.channelapi;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;

import com.evdelix.union.dl_base.channelapi.bean.DLUserInfo;
import com.evdelix.union.dl_base.interfaces.IAccountActionListener;
import com.evdelix.union.dl_base.interfaces.IChannelUserAPI;
import com.evdelix.union.dl_base.interfaces.IDispatcherCb;
import com.evdelix.union.dl_base.utils.PermissionTools;
import com.evdelix.union.dl_base.utils.XmlUtils;
import com.evdelix.union.dl_common.common.UnionSdkInfo;
import com.evdelix.union.dl_common.utils.LogUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base of a channel that has a single SDK behind it.
 */
public class SingleSDKChannelAPI {

    /**
     * Keeps the user and role state that the channel's calls fill in; the channel adapter does the
     * SDK's part and calls through here for the rest.
     */
    public abstract static class SingleSDK implements IChannelUserAPI {
        /**
         * Key that initCfg passes to XmlUtils to look up the channel id.
         */
        private static final String GAME_CHANNEL_ID = "DL_GAME_CHANNEL_ID";

        /**
         * One user object serves the whole life of the instance: login responses fill it,
         * uploadUserData edits it in place, and getUserInfo hands out this same reference, so
         * callers see later changes.
         */
        protected DLUserInfo dLUserInfo = new DLUserInfo();
        /**
         * Null until initCfg runs; getGameChannelId returns it as is.
         */
        protected String mChannelId;
        /**
         * Set only by login, so it is null before the first login and is replaced on each later
         * one.
         */
        protected IAccountActionListener accountActionListener;

        /**
         * Each subclass implements the payment itself; this base gives no default.
         */
        public abstract void buy(Activity activity, String orderId, String roleId, String roleName, String roleLevel,
                                 String serverId, String serverName, String productName, String productID, String payInfo,
                                 int productCount, int realPayMoney, String notifyUrl, String extra_info, IDispatcherCb cb);

        /**
         * Reads the game channel id from the manifest; onCreate must have recorded the activity.
         */
        @Override
        public void initCfg() {
            mChannelId = XmlUtils.getStringValue(ChannelInterface.sActivity, GAME_CHANNEL_ID);
            // Published so that code holding only UnionSdkInfo can read the same id.
            UnionSdkInfo.getInstance().setGameChannelId(mChannelId);
            LogUtil.d("initCfg channel id = " + mChannelId);
        }

        @Override
        public String getGameChannelId() {
            return mChannelId;
        }

        @Override
        public void realName(Activity activity) {
        }

        @Override
        public boolean registGuest(Activity activity, String accName, IDispatcherCb cb) {
            return false;
        }

        @Override
        public void login(Activity activity, IDispatcherCb cb, IAccountActionListener listener) {
            // Only stores the listener and never calls cb.
            accountActionListener = listener;
        }

        @Override
        public void login(Activity activity, String inputEmail, IDispatcherCb cb, IAccountActionListener listener) {
            // The email is dropped and the call goes to the three-argument login, so overriding
            // that one covers both.
            login(activity, cb, listener);
        }

        @Override
        public void loginGuest(Activity activity, IDispatcherCb cb, IAccountActionListener listener) {
        }

        @Override
        public boolean isSupportSwitchAccount() {
            // Returning false reports no account switching, and switchAccount below likewise
            // returns false without calling cb.
            return false;
        }

        @Override
        public boolean onLoginRsp(String signInfo) {
            // DLUserInfo.loadFromRsp decides whether the response was loaded.
            return dLUserInfo.loadFromRsp(signInfo);
        }

        @Override
        public JSONObject getCurRoleInfo() {
            // Each put uses the same keys that uploadUserData reads, so uploaded data comes back
            // under the same names. A null field is left out, because JSONObject.put removes a key
            // given null, and on a JSONException the fields already put are returned.
            JSONObject role = new JSONObject();
            try {
                role.put(DLUserInfo.ROLE_ID, dLUserInfo.getRoleId());
                role.put(DLUserInfo.ROLE_NAME, dLUserInfo.getRoleName());
                role.put(DLUserInfo.ROLE_LEVEL, dLUserInfo.getRoleLevel());
                role.put(DLUserInfo.VIP_LEVEL, dLUserInfo.getVipLevel());
                role.put(DLUserInfo.REST_MONEY, dLUserInfo.getRestMoney());
                role.put(DLUserInfo.SERVER_ID, dLUserInfo.getServerID());
                role.put(DLUserInfo.SERVER_NAME, dLUserInfo.getServerName());
                role.put(DLUserInfo.EXTRA_INFO, dLUserInfo.getExtraInfo());
            } catch (JSONException e) {
                LogUtil.e("getCurRoleInfo: " + e.getMessage());
            }
            return role;
        }

        /**
         * Keeps the role fields the data carries; a field it lacks keeps its last value.
         */
        @Override
        public void uploadUserData(Activity activity, JSONObject obj) {
            // optString returns the fallback, here the current value, when the key is absent, so
            // data holding only the role level key changes only the role level.
            dLUserInfo.setRoleId(obj.optString(DLUserInfo.ROLE_ID, dLUserInfo.getRoleId()));
            dLUserInfo.setRoleName(obj.optString(DLUserInfo.ROLE_NAME, dLUserInfo.getRoleName()));
            dLUserInfo.setRoleLevel(obj.optString(DLUserInfo.ROLE_LEVEL, dLUserInfo.getRoleLevel()));
            // optInt also parses a numeric string, so "3" sets 3, and a value that is not a number
            // keeps the old level.
            dLUserInfo.setVipLevel(obj.optInt(DLUserInfo.VIP_LEVEL, dLUserInfo.getVipLevel()));
            dLUserInfo.setRestMoney(obj.optString(DLUserInfo.REST_MONEY, dLUserInfo.getRestMoney()));
            dLUserInfo.setServerID(obj.optString(DLUserInfo.SERVER_ID, dLUserInfo.getServerID()));
            dLUserInfo.setServerName(obj.optString(DLUserInfo.SERVER_NAME, dLUserInfo.getServerName()));
            dLUserInfo.setExtraInfo(obj.optString(DLUserInfo.EXTRA_INFO, dLUserInfo.getExtraInfo()));
        }

        @Override
        public boolean switchAccount(Activity activity, IDispatcherCb cb) {
            return false;
        }

        @Override
        public DLUserInfo getUserInfo() {
            return dLUserInfo;
        }

        @Override
        public boolean hasCertified() {
            return false;
        }

        @Override
        public String hasUserCenter() {
            return "";
        }

        @Override
        public int getUserAge() {
            return dLUserInfo.getAge();
        }

        @Override
        public String getUid() {
            return dLUserInfo.getUid();
        }

        @Override
        public String getToken() {
            // The token handed out is the session id of the stored user.
            return dLUserInfo.getSessionID();
        }

        @Override
        public String getZeusUserId() {
            return dLUserInfo.getZeusUserId();
        }

        @Override
        public boolean isLogined() {
            return dLUserInfo.isLogined();
        }

        @Override
        public void onCreate(Activity activity) {
            // This must run before initCfg, which reads the static. A later activity overwrites it
            // for all instances.
            ChannelInterface.sActivity = activity;
        }

        /**
         * This and the other lifecycle hooks below do nothing here; a subclass overrides the ones
         * its SDK needs.
         */
        @Override
        public void onStart(Activity activity) {
        }

        @Override
        public void onRestart(Activity activity) {
        }

        @Override
        public void onResume(Activity activity, IDispatcherCb cb) {
        }

        @Override
        public void onNewIntent(Activity activity, Intent intent) {
        }

        @Override
        public void onPause(Activity activity) {
        }

        @Override
        public void onStop(Activity activity) {
        }

        @Override
        public void onDestroy(Activity activity) {
        }

        @Override
        public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        }

        @Override
        public void onSaveInstanceState(Activity activity, Bundle outState) {
        }

        @Override
        public void onWindowFocusChanged(Activity activity, boolean hasFocus, IDispatcherCb cb) {
        }

        @Override
        public void onApplicationEvent(int lifeCycle_id, Object... obj) {
        }

        @Override
        public void onRequestPermissionsResult(Activity activity, int requestCode, String[] permissions, int[] grantResults) {
            // Permission results go to the PermissionTools singleton rather than to the subclass.
            PermissionTools.getInstance().onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        @Override
        public void onBackPressed(Activity activity) {
        }

        @Override
        public void onConfigurationChanged(Activity activity, Configuration newConfig) {
        }
    }
}
