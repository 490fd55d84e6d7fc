// STAND-IN for the vendor's plugin entry class (see the class comment); not the vendor's code.
package com.seldalor.launch;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.seldalor.sdk.api.UnionLoginResponse;
import com.seldalor.sdk.api.UnionPayInfo;
import com.seldalor.sdk.api.UnionSdkBridge;
import com.seldalor.sdk.api.UnionSdkCallback;
import com.seldalor.sdk.api.UnionUserInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import org.json.JSONObject;

/**
 * STAND-IN for the plugin's entry class, the vendor's sign-in and billing SDK, which is not
 * rebuilt. It answers on the main thread as the SDK does: init succeeds, login makes a union user
 * id and an authorize code, pay answers unpaid unless a test has called setPaidForTest, logout and
 * exit call back, and openMiniGame answers MINI_GAME_ERROR. What the game hands it is recorded.
 */
public class UnionSdkBridgeImpl implements UnionSdkBridge {
    public static final int MINI_GAME_ERROR = -2;

    /** Every call that reached the stand-in, by method name, in order. */
    public static final List<String> calls = Collections.synchronizedList(new ArrayList<String>());
    public static volatile UnionPayInfo lastPayInfo;
    public static volatile JSONObject lastUserData;
    public static volatile UnionUserInfo lastUserInfo;

    private static volatile boolean paid;
    private static volatile UnionSdkCallback callback;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /** Only a test's own call makes pay answer paid. */
    public static void setPaidForTest(boolean paidForTest) {
        paid = paidForTest;
    }

    /** A logout that the SDK starts itself, as from its own account screen. */
    public static void logoutFromSdk() {
        callback.onLogoutResult();
    }

    @Override
    public void init(final UnionSdkCallback callback) {
        calls.add("init");
        UnionSdkBridgeImpl.callback = callback;
        mainHandler.post(() -> callback.onInitResult(true, "init ok"));
    }

    @Override
    public void login() {
        calls.add("login");
        final String unionUserId = "u" + Math.abs(UUID.randomUUID().getLeastSignificantBits() % 1000000000L);
        final String authorizeCode = UUID.randomUUID().toString().replace("-", "");
        mainHandler.post(() -> callback.onLoginResult(true, "login ok", new UnionLoginResponse(unionUserId, authorizeCode)));
    }

    @Override
    public void exit() {
        calls.add("exit");
        mainHandler.post(() -> callback.onExitGame());
    }

    @Override
    public void logout() {
        calls.add("logout");
        mainHandler.post(() -> callback.onLogoutResult());
    }

    @Override
    public void pay(UnionPayInfo payInfo) {
        calls.add("pay");
        lastPayInfo = payInfo;
        final boolean answer = paid;
        mainHandler.post(() -> callback.onPayResult(answer, answer ? "paid" : "not paid"));
    }

    @Override
    public void uploadUserData(JSONObject data) {
        calls.add("uploadUserData");
        lastUserData = data;
    }

    @Override
    public void onApplicationAttach(Application app) {
        calls.add("onApplicationAttach");
    }

    @Override
    public void onApplicationCreate() {
        calls.add("onApplicationCreate");
    }

    @Override
    public void onCreate(Activity activity) {
        calls.add("onCreate");
    }

    @Override
    public void onResume() {
        calls.add("onResume");
    }

    @Override
    public void onPause() {
        calls.add("onPause");
    }

    @Override
    public void onRestart() {
        calls.add("onRestart");
    }

    @Override
    public void onStart() {
        calls.add("onStart");
    }

    @Override
    public void onStop() {
        calls.add("onStop");
    }

    @Override
    public void onDestroy() {
        calls.add("onDestroy");
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        calls.add("onActivityResult");
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        calls.add("onRequestPermissionsResult");
    }

    @Override
    public void onLoginResponse(UnionUserInfo info) {
        calls.add("onLoginResponse");
        lastUserInfo = info;
    }

    @Override
    public void openMiniGame() {
        calls.add("openMiniGame");
        mainHandler.post(() -> callback.onOpenMiniGameResult(MINI_GAME_ERROR));
    }
}
