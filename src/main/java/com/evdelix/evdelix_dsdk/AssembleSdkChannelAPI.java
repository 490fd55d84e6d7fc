/*
 * Connects a single-channel dispatcher to the DlhmUnionSdk singleton. Each request is forwarded to
 * the SDK, and the one UnionSdkCallback registered in init turns SDK results into numeric codes on
 * the IDispatcherCb that the matching request stored. That callback reads loginCb, payCb, logoutCb
 * and miniGameCb when a result arrives, so each request method stores its callback before calling
 * the SDK. Login takes two steps: the SDK login passes up a uid and authorize code, then the
 * server reply comes back through onLoginRsp, and the token parsed there is used by later
 * payments. Activity lifecycle events go to both the SDK and the base class.
 */
package com.evdelix.evdelix_dsdk;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;

import com.evdelix.union.dl_base.channelapi.SingleSDKChannelAPI;
import com.evdelix.union.dl_base.channelapi.bean.DLUserInfo;
import com.evdelix.union.dl_base.interfaces.IAccountActionListener;
import com.evdelix.union.dl_base.interfaces.IDispatcherCb;
import com.evdelix.union.dl_common.utils.JsonMaker;
import com.evdelix.union.dl_common.utils.LogUtil;
import com.seldalor.sdk.DlhmUnionSdk;
import com.seldalor.sdk.api.UnionLoginResponse;
import com.seldalor.sdk.api.UnionPayInfo;
import com.seldalor.sdk.api.UnionSdkCallback;
import com.seldalor.sdk.api.UnionUserInfo;

import org.json.JSONException;
import org.json.JSONObject;

public class AssembleSdkChannelAPI extends SingleSDKChannelAPI.SingleSDK {

    /**
     * Callbacks kept between a request and the SDK result that answers it; a new request of the
     * same kind replaces the earlier one.
     */
    private IDispatcherCb logoutCb;
    private IDispatcherCb loginCb;
    private IDispatcherCb payCb;

    /**
     * Kept from init so that onExitGame can finish it before ending the process.
     */
    private Activity mActivity;

    private IDispatcherCb miniGameCb;

    /**
     * Must run before the other calls, since it registers the only callback through which all
     * later SDK results arrive; the SDK's onCreate is called before its init. The init result is
     * reported as code 0 on success and 8 on failure.
     */
    @Override
    public void init(Activity activity, boolean debug, IDispatcherCb cb) {
        LogUtil.d("UnionRebuild init");
        mActivity = activity;
        DlhmUnionSdk.getInstance().onCreate(activity);
        DlhmUnionSdk.getInstance().init(new UnionSdkCallback() {
            @Override
            public void onInitResult(boolean success, String msg) {
                if (success) {
                    LogUtil.d("UnionRebuild init onSuccess");
                    cb.onFinished(0, null);
                } else {
                    LogUtil.d("UnionRebuild init onFailure : " + msg);
                    cb.onFinished(8, null);
                }
            }

            @Override
            public void onLoginResult(boolean success, String msg, UnionLoginResponse response) {
                if (success) {
                    LogUtil.i("UnionRebuild login success");
                    String authorizeCode = response.getAuthorizeCode();
                    LogUtil.i("UnionRebuild authorize_code received");
                    // dLUserInfo and mChannelId belong to the base class. The authorize code
                    // becomes the session ID and the name is left empty; loginCb then gets code 0
                    // with the built JSON, or code 4 with null on failure.
                    dLUserInfo = new DLUserInfo();
                    dLUserInfo.uid = response.getUnionUserId();
                    dLUserInfo.name = "";
                    dLUserInfo.sessionID = authorizeCode;
                    JSONObject userInfo = JsonMaker.makeLoginResponse(dLUserInfo.uid, dLUserInfo.name, dLUserInfo.sessionID, mChannelId, false, "");
                    loginCb.onFinished(0, userInfo);
                    LogUtil.d("userInfo uid = " + dLUserInfo.uid);
                } else {
                    LogUtil.d("UnionRebuild login onFailure : " + msg);
                    loginCb.onFinished(4, null);
                }
            }

            @Override
            public void onLogoutResult() {
                LogUtil.d("UnionRebuild setLogoutCallBack onSuccess");
                // logoutCb is set by logout() and cleared once answered, so a later SDK logout
                // reaches the account listener.
                if (logoutCb != null) {
                    LogUtil.d("UnionRebuild logoutCb");
                    // Code 22 answers the caller that asked for the logout.
                    logoutCb.onFinished(22, null);
                    logoutCb = null;
                } else if (accountActionListener != null) {
                    LogUtil.d("UnionRebuild accountActionListener");
                    accountActionListener.onAccountLogout();
                }
            }

            @Override
            public void onPayResult(boolean success, String msg) {
                // Reports to the callback stored by the latest buy: 0 on success, 11 on failure.
                if (success) {
                    LogUtil.d("UnionRebuild buy onSuccess");
                    payCb.onFinished(0, null);
                } else {
                    LogUtil.d("UnionRebuild buy onFailure : " + msg);
                    payCb.onFinished(11, null);
                }
            }

            @Override
            public void onExitGame() {
                // Runs after the SDK's exit flow: the activity is finished, the process is killed,
                // and System.exit is also called.
                mActivity.finish();
                android.os.Process.killProcess(android.os.Process.myPid());
                System.exit(0);
            }

            @Override
            public void onOpenMiniGameResult(int errorCode) {
                // The SDK error code is passed on unchanged.
                miniGameCb.onFinished(errorCode, null);
            }
        });
    }


    @Override
    public void login(Activity activity, IDispatcherCb cb, IAccountActionListener listener) {
        // The base class gets the activity, callback and listener first; accountActionListener,
        // read in onLogoutResult, is a base-class field.
        super.login(activity, cb, listener);
        loginCb = cb;
        LogUtil.d("UnionRebuild  login");
        DlhmUnionSdk.getInstance().login();
    }

    @Override
    public void logout(Activity activity, IDispatcherCb cb) {
        LogUtil.d("UnionRebuild logout");
        logoutCb = cb;
        DlhmUnionSdk.getInstance().logout();
    }

    /**
     * Token from the latest onLoginRsp; it stays null until a login response has been parsed.
     */
    private String accessToken;

    @Override
    public void buy(Activity activity, String orderId, String roleId, String roleName, String roleLevel, String serverId, String serverName,
                    String productName, String productID, String payInfo, int productCount, int realPayMoney, String notifyUrl, String extra_info, IDispatcherCb cb) {
        payCb = cb;
        UnionPayInfo info = new UnionPayInfo();
        info.setOut_trade_no(orderId);
        info.setTotal_charge(realPayMoney);
        info.setAccess_token(accessToken);
        info.setAsync_callback_url(notifyUrl);
        info.setProduct_id(productID);
        info.setProduct_name(productName);
        info.setProduct_amount(productCount);
        info.setProduct_desc(payInfo);
        // Integer arithmetic, so any remainder is dropped: productCount 600 and realPayMoney 600
        // give 600*100/600 = 100, and productCount 5 with realPayMoney 3 gives 500/3 = 166.
        info.setRate(productCount * 100 / realPayMoney);
        info.setRole_id(roleId);
        info.setRole_name(roleName);
        info.setServer_id(serverId);
        // The order id is sent twice, as out_trade_no and as the extend field.
        info.setExtend(orderId);
        DlhmUnionSdk.getInstance().pay(info);
    }

    /**
     * cb is not stored; the end of the exit flow arrives through onExitGame.
     */
    @Override
    public void exit(Activity activity, IDispatcherCb cb) {
        LogUtil.d("UnionRebuild exit");
        DlhmUnionSdk.getInstance().exit();
    }

    private String union_user_id;
    /**
     * A single instance is reused, and each successful onLoginRsp overwrites its token and uid.
     */
    private UnionUserInfo unionUserInfo = new UnionUserInfo();
    @Override
    public boolean onLoginRsp(String loginJsonRsp) {
        LogUtil.d("UnionRebuild loginRsp received");
        try {
            JSONObject jsonRsp = new JSONObject(loginJsonRsp);
            JSONObject loginInfo = jsonRsp.getJSONObject("loginInfo");
            accessToken = loginInfo.getString("token");
            union_user_id = loginInfo.getString("uid");
            LogUtil.d("token received");
            LogUtil.d("union_user_id = " + union_user_id);
            unionUserInfo.setAccess_token(accessToken);
            unionUserInfo.setUnion_user_id(union_user_id);

            DlhmUnionSdk.getInstance().onLoginResponse(unionUserInfo);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return super.onLoginRsp(loginJsonRsp);
    }

    @Override
    public void onResume(Activity activity, IDispatcherCb cb) {
        LogUtil.d("UnionRebuild onResume");
        DlhmUnionSdk.getInstance().onResume();
        super.onResume(activity, cb);
    }

    @Override
    public void onPause(Activity activity) {
        LogUtil.d("UnionRebuild onPause");
        DlhmUnionSdk.getInstance().onPause();
        super.onPause(activity);
    }

    @Override
    public void onStart(Activity activity) {
        LogUtil.d("UnionRebuild onStart");
        DlhmUnionSdk.getInstance().onStart();
        super.onStart(activity);
    }

    @Override
    public void onStop(Activity activity) {
        LogUtil.d("UnionRebuild onStop");
        DlhmUnionSdk.getInstance().onStop();
        super.onStop(activity);
    }

    @Override
    public void onDestroy(Activity activity) {
        LogUtil.d("UnionRebuild onActivityDestroy");
        DlhmUnionSdk.getInstance().onDestroy();
        super.onDestroy(activity);
    }

    @Override
    public void onConfigurationChanged(Activity activity, Configuration newConfig) {
        DlhmUnionSdk.getInstance().onConfigurationChanged(newConfig);
    }

    @Override
    public void onSaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onRestart(Activity activity) {
        super.onRestart(activity);
        LogUtil.d("UnionRebuild onRestart");
        DlhmUnionSdk.getInstance().onRestart();
    }

    @Override
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        LogUtil.d("UnionRebuild onActivityResult");
        DlhmUnionSdk.getInstance().onActivityResult(requestCode, resultCode, data);
        super.onActivityResult(activity, requestCode, resultCode, data);
    }

    @Override
    public void uploadUserData(Activity activity, JSONObject userdata) {
        super.uploadUserData(activity, userdata);
        // optInt returns 0 when action is missing or not numeric, so such data goes only to the
        // base class, which receives every upload first.
        int action = userdata.optInt("action");
        // only these role actions are forwarded to the union SDK
        if (action == 2
                || action == 3
                || action == 1
                || action == 5) {
            DlhmUnionSdk.getInstance().uploadUserData(userdata);
        }
    }

    @Override
    public void openUserCenter(Activity activity, IDispatcherCb cb) {

    }

    @Override
    public void onRequestPermissionsResult(Activity activity, int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(activity, requestCode, permissions, grantResults);
        DlhmUnionSdk.getInstance().onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void openMiniGame(IDispatcherCb cb) {
        // Stored so that onOpenMiniGameResult can report the SDK's error code to it.
        miniGameCb = cb;
        DlhmUnionSdk.getInstance().openMiniGame();
    }
}
