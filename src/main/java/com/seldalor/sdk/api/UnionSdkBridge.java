/*
 * Declares the calls a host forwards into the plugin: setup with the callback that later receives
 * results, account and pay actions, role data upload, and application and activity lifecycle
 * events. Every method is void, so results come back only through UnionSdkCallback.
 */
package com.seldalor.sdk.api;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import org.json.JSONObject;

/**
 * What the union SDK offers; the plugin's entry class implements it, and DlhmUnionSdk forwards to
 * that class.
 */
public interface UnionSdkBridge {
    void init(UnionSdkCallback callback);

    void login();

    void exit();

    void logout();

    void pay(UnionPayInfo payInfo);

    void uploadUserData(JSONObject data);

    void onApplicationAttach(Application app);

    void onApplicationCreate();

    void onCreate(Activity activity);

    void onResume();

    void onPause();

    void onRestart();

    void onStart();

    void onStop();

    void onDestroy();

    void onActivityResult(int requestCode, int resultCode, Intent data);

    void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults);

    void onLoginResponse(UnionUserInfo info);

    void openMiniGame();
}
