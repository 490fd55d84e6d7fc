package com.seldalor.sdk.api;

/**
 * The union SDK's results, given once to init.
 */
public interface UnionSdkCallback {
    void onInitResult(boolean success, String msg);

    void onLoginResult(boolean success, String msg, UnionLoginResponse response);

    void onLogoutResult();

    void onPayResult(boolean success, String msg);

    void onExitGame();

    void onOpenMiniGameResult(int errorCode);
}
