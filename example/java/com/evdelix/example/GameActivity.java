/*
 * Drives the SDK as a game would, in a fixed chain in which each step starts from the previous
 * step's callback. The chain runs initCfg, init, login, a second login over HTTP, onLoginRsp, two
 * role uploads, a purchase, the mini game and logout. It then shows the update dialog and, once
 * that closes, pushes one analytics event through the retry manager. A successful answer to that
 * event posts exit() to the main thread. checkUpdate is fired at the start and not waited for.
 * Every lifecycle and result callback is also forwarded to the channel adapter.
 */
package com.evdelix.example;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.evdelix.CommonListener;
import com.evdelix.UpdateApi2;
import com.evdelix.dalanagentsdk.BuildConfig;
import com.evdelix.evdelix_dsdk.AssembleSdkChannelAPI;
import com.evdelix.net_retry.EvdelixRetryManager;
import com.evdelix.net_retry.EvdelixRetryModel;
import com.evdelix.net_retry.http.request.Request;
import com.evdelix.union.dl_base.adapter.ActionListenerAdapter;
import com.evdelix.union.dl_base.interfaces.IDispatcherCb;
import com.seldalor.common.config.Url;
import com.seldalor.sdk.HttpHelper;
import com.seldalor.sdk.callback.UnionCallback;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The game's part: it forwards its lifecycle to the channel adapter and goes through the SDK's
 * calls one after the other, printing what each gives back.
 */
public class GameActivity extends Activity {
    private final AssembleSdkChannelAPI channel = new AssembleSdkChannelAPI();
    private final UpdateApi2 updateApi = new UpdateApi2();
    /**
     * The retry listener is called on the retry sender's worker thread, so exit() is posted
     * through this main-looper handler.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    static void print(String step, Object result) {
        System.out.println("[game] " + step + " -> " + result);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        channel.onCreate(this);
        channel.initCfg();
        print("initCfg", "game channel id " + channel.getGameChannelId());
        // Only prints; init and login start at once without waiting for the update check.
        updateApi.checkUpdate(this, result -> print("checkUpdate", "asked; the game goes on at once"));
        channel.init(this, false, (code, data) -> {
            print("init", code);
            // Login waits for init's callback, whatever code init returns.
            login();
        });
    }

    private void login() {
        channel.login(this, (code, data) -> {
            print("login", code + " " + data);
            // optString gives an empty string for a missing key, so a login reply without uid or
            // session_id still builds a URL with empty values.
            String url = BuildConfig.secondLoginUrl + "?uid=" + data.optString("uid") + "&session_id=" + data.optString("session_id");
            HttpHelper.secondLogin(url, new UnionCallback<String>() {
                @Override
                public void onSuccess(String body) {
                    print("secondLogin", body);
                    print("onLoginRsp", channel.onLoginRsp(body) + ", uid " + channel.getUid() + ", token " + channel.getToken()
                            + ", logged in " + channel.isLogined());
                    playAsRole();
                }

                @Override
                public void onFailure(String message) {
                    // A failed second login ends the chain here; nothing after it runs.
                    print("secondLogin failed", message);
                }
            });
        }, new ActionListenerAdapter() {
            @Override
            public void onAccountLogout() {
                print("account listener", "logged out by the SDK");
            }
        });
    }

    private void playAsRole() {
        // Sends the same role twice, first with action 2 and then with action 4, before reading
        // back the role the channel kept.
        channel.uploadUserData(this, role(2));
        channel.uploadUserData(this, role(4));
        print("uploadUserData", "actions 2 and 4 sent, role kept " + channel.getCurRoleInfo());
        channel.buy(this, "order-1001", "r-7", "Knight", "12", "s1", "Server One", "Gems", "gems_60", "60 gems",
                60, 600, "https://game.example/notify", "", (code, data) -> {
                    // Only code 0 is reported as paid; the mini game opens either way.
                    print("buy", code + (code == 0 ? " paid" : " not paid"));
                    channel.openMiniGame((miniCode, miniData) -> {
                        print("openMiniGame", miniCode);
                        channel.logout(this, (logoutCode, logoutData) -> {
                            print("logout", logoutCode);
                            showUpdate();
                        });
                    });
                });
    }

    /**
     * Builds the role JSON. put with these string and int values is not expected to throw, so a
     * JSONException is rethrown unchecked.
     */
    private JSONObject role(int action) {
        try {
            return new JSONObject().put("action", action).put("role_id", "r-7").put("role_name", "Knight")
                    .put("role_level", "12").put("server_id", "s1").put("server_name", "Server One");
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private void showUpdate() {
        updateApi.showUpdate(this, new CommonListener() {
            @Override
            public void result(Object o) {
                print("showUpdate", "the update dialog is closed");
                // Runs whenever the dialog closes, including after the player cancels.
                retry();
            }
        });
    }

    private void retry() {
        EvdelixRetryManager manager = EvdelixRetryManager.getInstance();
        // init runs before the listener is set and the model is pushed, so the manager is ready
        // before any try is sent.
        manager.init(this);
        manager.setRetryListener((model, response) -> {
            print("retry", model.getUrl() + " answered " + response.getResponseCode());
            // Only a successful answer posts exit; a failed try is sent again, so this listener
            // may print several times first.
            if (response.isSuccess()) {
                handler.post(this::exit);
            }
        });
        EvdelixRetryModel model = new EvdelixRetryModel(Url.DATA_ANALYSIS_URL, Request.RequestMethod.POST,
                Collections.singletonMap("X-Game", "example"), 500, System.currentTimeMillis());
        Map<String, Object> event = new HashMap<>();
        event.put("event", "example_finished");
        model.setData(event, Request.DataType.JSON);
        manager.push(model, true);
        print("retry push", model);
    }

    private void exit() {
        print("exit", "the process ends now");
        // This call ends the process, so the message before it is printed first.
        channel.exit(this, (code, data) -> print("exit", code));
    }

    @Override
    protected void onStart() {
        super.onStart();
        channel.onStart(this);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        channel.onRestart(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        channel.onResume(this, null);
    }

    @Override
    protected void onPause() {
        // On pause, stop and destroy the channel hears first and super runs last; on start,
        // restart and resume the order is reversed.
        channel.onPause(this);
        super.onPause();
    }

    @Override
    protected void onStop() {
        channel.onStop(this);
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // The update API is released before the channel.
        updateApi.onDestroy(this);
        channel.onDestroy(this);
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        channel.onActivityResult(this, requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        channel.onRequestPermissionsResult(this, requestCode, permissions, grantResults);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        channel.onConfigurationChanged(this, newConfig);
    }
}
