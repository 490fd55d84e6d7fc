package com.evdelix.union.dl_base.interfaces;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;

import com.evdelix.union.dl_base.channelapi.bean.DLUserInfo;

import org.json.JSONObject;

/**
 * Contract each channel adapter implements. The host forwards Activity and Application lifecycle,
 * permission results, back presses and configuration changes through the on* methods. Asynchronous
 * outcomes go to the IDispatcherCb passed to each call. Because login, logout and switchAccount
 * take a callback, the getters reflect the current state only after that callback has run.
 */
public interface IChannelUserAPI {




    void initCfg();


    String getGameChannelId();

    // 初始化
    void init(Activity activity, boolean debug, IDispatcherCb cb);

    /**
     * realName takes no callback, so its outcome can only be observed afterwards, for example
     * through hasCertified().
     */
    void realName(Activity activity);

    // 注册访客帐号
    boolean registGuest(Activity activity, String accName, IDispatcherCb cb);

    // 帐号登录
    void login(Activity activity, IDispatcherCb cb, IAccountActionListener listener);

    // 帐号登录
    void login(Activity activity, String inputEmail, IDispatcherCb cb, IAccountActionListener listener);

    // guest账号登录
    void loginGuest(Activity activity, IDispatcherCb cb, IAccountActionListener listener);

    // 帐号登出
    void logout(Activity activity, IDispatcherCb cb);

    // 判断是否支持切换帐号
    boolean isSupportSwitchAccount();

    // 处理登录响应
    boolean onLoginRsp(String signInfo);

    // 返回当前角色信息
    JSONObject getCurRoleInfo();

    // 上报用户
    void uploadUserData(Activity activity, JSONObject obj);

    // 切换帐号
    boolean switchAccount(Activity activity, IDispatcherCb cb);

    // 返回当前用户信息
    DLUserInfo getUserInfo();

    // 判断用户是否已实名认证
    boolean hasCertified();

    // 判断是否有用户中心
    String hasUserCenter();

    // 返回用户的年龄
    int getUserAge();

    // 返回用户id
    String getUid();

    // 打开用户中心
    void openUserCenter(Activity activity, IDispatcherCb cb);

    // 返回token
    String getToken();

    // 获取zeusUserId
    String getZeusUserId();

    // 判断用户是否已登录
    boolean isLogined();


    // 打开小游戏
    void openMiniGame(IDispatcherCb cb);

    // 退出平台界面，并触发游戏退出
    void exit(Activity activity, IDispatcherCb cb);


    // 监听 Activity 生命周期 onCreate
    void onCreate(Activity activity);

    // 监听 Activity 生命周期 onStart
    void onStart(Activity activity);

    // 监听 Activity 生命周期 onRestart
    void onRestart(Activity activity);

    // 监听 Activity 生命周期 onResume
    void onResume(Activity activity, IDispatcherCb cb);

    // 监听 Activity 生命周期 onNewIntent
    void onNewIntent(Activity activity, Intent intent);

    // 监听 Activity 生命周期 onPause
    void onPause(Activity activity);

    // 监听 Activity 生命周期 onStop
    void onStop(Activity activity);

    // 监听 Activity 生命周期 onDestroy
    void onDestroy(Activity activity);

    // 监听 Activity 生命周期 onActivityResult
    void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data);

    // 监听 Activity 生命周期 onSaveInstanceState
    void onSaveInstanceState(Activity activity, Bundle outState);

    // 监听 Activity 生命周期 onWindowFocusChanged
    void onWindowFocusChanged(Activity activity, boolean hasFocus, IDispatcherCb cb);

    // 监听 Application 生命周期
    void onApplicationEvent(int lifeCycle_id, Object... obj);

    // 监听动态权限申请响应
    void onRequestPermissionsResult(Activity activity, int requestCode, String[] permissions, int[] grantResults);

    // 监听 Activity 生命周期 onBackPressed
    void onBackPressed(Activity activity);

    // 监听 Activity 生命周期 onConfigurationChanged
    void onConfigurationChanged(Activity activity, Configuration newConfig);



}
