/*
 * Robolectric tests of AssembleSdkChannelAPI, run against the fake backend from ChannelTestSupport
 * and the recording UnionSdkBridgeImpl. The bridge's static calls list records each method the
 * plugin receives, and its last fields keep the latest pay info, user info and role data. setUp
 * creates the API and runs onCreate and initCfg. Most tests then run init through ready and check
 * the single result code passed to the IDispatcherCb, together with the calls recorded. The last
 * tests cover PermissionTools callbacks and the CacheManager user-id cache.
 */
package com.evdelix.evdelix_dsdk;

import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static com.evdelix.evdelix_dsdk.ChannelTestSupport.await;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.res.ApkAssets;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.os.Process;

import com.evdelix.union.dl_base.channelapi.CacheManager;
import com.evdelix.union.dl_base.interfaces.IAccountActionListener;
import com.evdelix.union.dl_base.interfaces.IDispatcherCb;
import com.evdelix.union.dl_base.utils.IPermissionCallback;
import com.evdelix.union.dl_base.utils.PermissionTools;
import com.seldalor.launch.UnionSdkBridgeImpl;
import com.seldalor.sdk.api.UnionPayInfo;
import com.seldalor.sdk.api.UnionSdkCallback;
import com.seldalor.sdk.dynamic.internal.DLPluginManager;
import com.seldalor.sdk.utils.PluginManager;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowProcess;

import java.io.File;
import java.lang.reflect.Field;
import java.security.Permission;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AssembleSdkChannelAPITest {
    /**
     * A successful login reply, with code 0 plus a uid and token, in the shape onLoginRsp accepts.
     */
    private static final String LOGIN_RSP = "{\"code\":0,\"loginInfo\":{\"uid\":\"u1\",\"token\":\"t1\"}}";
    /**
     * This static list is shared by every test, so tests clear it, directly or through ready,
     * before the steps whose calls they compare.
     */
    private static final List<String> calls = UnionSdkBridgeImpl.calls;

    private final List<Integer> codes = new ArrayList<>();
    private JSONObject data;
    /**
     * Records every result code but keeps only the latest data object.
     */
    private final IDispatcherCb cb = (code, json) -> {
        codes.add(code);
        data = json;
    };
    private int logouts;
    private final IAccountActionListener listener = new IAccountActionListener() {
        public void preAccountSwitch() {}
        public void afterAccountSwitch(int status, JSONObject userInfo) {}
        // Only logout notifications are counted, and the other listener methods do nothing.
        public void onAccountLogout() { logouts++; }
        public void onGuestBind(JSONObject userInfo) {}
    };
    private Activity activity;
    private AssembleSdkChannelAPI api;

    @Before
    public void setUp() throws Exception {
        ChannelTestSupport.backend();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        api = new AssembleSdkChannelAPI();
        api.onCreate(activity);
        api.initCfg();
    }

    /**
     * Clears earlier codes, runs the call and waits for its answer. It fails if more than one code
     * has arrived by then, and otherwise returns that single code.
     */
    private int answer(Runnable call) throws Exception {
        codes.clear();
        call.run();
        await(() -> !codes.isEmpty());
        assertEquals(1, codes.size());
        return codes.get(0);
    }

    private void ready() throws Exception {
        answer(() -> api.init(activity, false, cb));
        // Clearing after init leaves only the test's own bridge calls in the list.
        calls.clear();
    }

    private void buy() {
        // Fixed arguments: order o1, role r1 "hero", server s1, product p1 "gems" described as "60
        // gems", amount 60, total 600, and a notify URL.
        api.buy(activity, "o1", "r1", "hero", "10", "s1", "north", "gems", "p1", "60 gems", 60, 600, "https://game/notify", "x", cb);
    }

    @Test
    public void initLoadsThePluginAndReplaysTheLifecycle() throws Exception {
        calls.clear();
        assertEquals(0, answer(() -> api.init(activity, false, cb)));
        // Comparing only the tail from onApplicationAttach ignores anything recorded earlier in
        // init. The plugin sees the application and activity lifecycle replayed up to onResume
        // before init itself.
        assertEquals(Arrays.asList("onApplicationAttach", "onApplicationCreate", "onCreate", "onStart", "onResume", "init"),
                calls.subList(calls.indexOf("onApplicationAttach"), calls.size()));
        assertEquals("com.seldalor.launch", DLPluginManager.getInstance().getDlPluginPackage().packageName);
        // The plugin APK path has been added to the activity's AssetManager, so plugin resources
        // resolve through it.
        assertTrue(Arrays.asList(activity.getAssets().getApkPaths()).contains(PluginManager.sPluginApk));
        assertEquals("20001", api.getGameChannelId());
    }

    @Test
    public void initFailsWhenThePluginCannotBeCopied() throws Exception {
        // A plugin update is offered too, and its download can't be written either.
        ChannelTestSupport.backend().servePlugin("plugin".getBytes(), "1.1");
        File pluginDir = new File(activity.getFilesDir(), "evdelix");
        // A plain file takes the place of the plugin directory, so copying fails and init is
        // expected to answer code 8.
        assertTrue(pluginDir.createNewFile());
        assertEquals(8, answer(() -> api.init(activity, false, cb)));
    }

    @Test
    public void sdkFailuresGiveTheirCodes() throws Exception {
        ready();
        // The bridge keeps the SDK callback in a private static field, and reading it lets the
        // test answer as the SDK would.
        Field field = UnionSdkBridgeImpl.class.getDeclaredField("callback");
        field.setAccessible(true);
        UnionSdkCallback sdk = (UnionSdkCallback) field.get(null);
        answer(() -> api.login(activity, cb, listener));
        // Reported SDK failures map to codes: a failed init answers 8 and a failed login answers
        // 4.
        assertEquals(8, answer(() -> sdk.onInitResult(false, "no")));
        assertEquals(4, answer(() -> sdk.onLoginResult(false, "no", null)));
    }

    @Test
    public void loginAnswersTheChannelUser() throws Exception {
        ready();
        // Login answers 0 with channel user data: a uid starting with "u", an empty user name, a
        // 32-character token sent as session_id, and channel id 20001. isLogined stays false until
        // onLoginRsp succeeds.
        assertEquals(0, answer(() -> api.login(activity, cb, listener)));
        assertTrue(api.getUid().startsWith("u"));
        assertEquals(api.getUid(), data.getString("uid"));
        assertEquals("", data.getString("user_name"));
        assertEquals(32, api.getToken().length());
        assertEquals(api.getToken(), data.getString("session_id"));
        assertEquals("20001", data.getString("channel_id"));
        assertFalse(api.isLogined());
    }

    @Test
    public void loginResponseFillsTheUserAndReachesTheSdk() throws Exception {
        ready();
        // A valid reply sets the uid and token, uses the same String object as the session ID, and
        // hands the same values to the bridge as union user id and access token.
        assertTrue(api.onLoginRsp(LOGIN_RSP));
        assertEquals("u1", api.getUid());
        assertEquals("t1", api.getToken());
        assertSame(api.getToken(), api.getUserInfo().getSessionID());
        assertTrue(api.isLogined());
        assertNull(api.getZeusUserId());
        assertEquals(0, api.getUserAge());
        assertEquals("u1", UnionSdkBridgeImpl.lastUserInfo.getUnion_user_id());
        assertEquals("t1", UnionSdkBridgeImpl.lastUserInfo.getAccess_token());
    }

    @Test
    public void failedLoginResponsesKeepTheLogin() throws Exception {
        api.onLoginRsp(LOGIN_RSP);
        // A non-zero code or a missing token is rejected, and the earlier login stays in place.
        assertFalse(api.onLoginRsp("{\"code\":1,\"loginInfo\":{\"uid\":\"u2\",\"token\":\"t2\"}}"));
        assertFalse(api.onLoginRsp("{\"code\":0,\"loginInfo\":{\"uid\":\"u2\"}}"));
        assertEquals("t1", api.getToken());
        assertTrue(api.isLogined());
    }

    @Test
    public void buyHandsTheOrderToTheSdk() throws Exception {
        ready();
        api.onLoginRsp(LOGIN_RSP);
        // Before payment the SDK path answers 11, and with setPaidForTest(true) it answers 0.
        assertEquals(11, answer(this::buy));
        UnionPayInfo info = UnionSdkBridgeImpl.lastPayInfo;
        // The order id fills both out_trade_no and extend, and the login token becomes
        // access_token.
        assertEquals(Arrays.asList("o1", "o1", "t1", "p1", "gems", "60 gems", "r1", "hero", "s1", "https://game/notify"),
                Arrays.asList(info.getOut_trade_no(), info.getExtend(), info.getAccess_token(), info.getProduct_id(), info.getProduct_name(),
                        info.getProduct_desc(), info.getRole_id(), info.getRole_name(), info.getServer_id(), info.getAsync_callback_url()));
        // 600 and 60 come back as total charge and product amount, and the rate is expected to be
        // 10.
        assertEquals(Arrays.asList(600, 60, 10), Arrays.asList(info.getTotal_charge(), info.getProduct_amount(), info.getRate()));
        UnionSdkBridgeImpl.setPaidForTest(true);
        try {
            assertEquals(0, answer(this::buy));
        } finally {
            // The paid flag is static, so it is reset even when the assertion fails, and later
            // tests see the unpaid state.
            UnionSdkBridgeImpl.setPaidForTest(false);
        }
    }

    @Test
    public void logoutsReachTheGame() throws Exception {
        ready();
        answer(() -> api.login(activity, cb, listener));
        // A logout started by the SDK reaches the listener. api.logout answers 22 without
        // notifying it, and a later SDK logout still reaches it.
        UnionSdkBridgeImpl.logoutFromSdk();
        assertEquals(1, logouts);
        assertEquals(22, answer(() -> api.logout(activity, cb)));
        assertEquals(1, logouts);
        UnionSdkBridgeImpl.logoutFromSdk();
        assertEquals(2, logouts);
    }

    @Test
    public void exitFinishesTheActivityAndEndsTheProcess() throws Exception {
        ready();
        SecurityManager before = System.getSecurityManager();
        // This security manager turns System.exit into a SecurityException carrying the status, so
        // the test survives and can check that the status was 0.
        System.setSecurityManager(new SecurityManager() {
            // Allowing every other permission check keeps the rest of the test working, including
            // putting the old manager back.
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        try {
            api.exit(activity, cb);
            // The exit happens in posted work, so it throws only when ChannelTestSupport.idle runs
            // that work.
            assertEquals("exit 0", assertThrows(SecurityException.class, ChannelTestSupport::idle).getMessage());
        } finally {
            System.setSecurityManager(before);
        }
        assertTrue(activity.isFinishing());
        // ShadowProcess records the killProcess call on this process's own pid.
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void roleDataIsKeptAndForwardedForRoleActions() throws Exception {
        ready();
        JSONObject role = new JSONObject().put("action", 2).put("role_id", "r1").put("role_name", "hero").put("role_level", "10")
                .put("vip_level", 3).put("rest_money", "99").put("server_id", "s1").put("server_name", "north").put("extra_info", "x");
        api.uploadUserData(activity, role);
        // Action 2 forwards the very object the game passed in.
        assertSame(role, UnionSdkBridgeImpl.lastUserData);
        role.remove("action");
        // The kept role info holds every field except action.
        assertEquals(role.toString(), api.getCurRoleInfo().toString());
        for (int action : new int[]{1, 3, 5}) {
            api.uploadUserData(activity, new JSONObject().put("action", action));
        }
        // Actions 1, 3 and 5 are forwarded too, which makes four forwards together with action 2.
        assertEquals(4, Collections.frequency(calls, "uploadUserData"));
    }

    @Test
    public void otherRoleActionsAreKeptButNotForwarded() throws Exception {
        ready();
        // Action 4, and a role with no action at all, are not forwarded, yet their fields are
        // merged into the kept role info.
        api.uploadUserData(activity, new JSONObject().put("action", 4).put("role_level", "9"));
        api.uploadUserData(activity, new JSONObject().put("role_name", "hero"));
        assertFalse(calls.contains("uploadUserData"));
        assertEquals("9", api.getCurRoleInfo().getString("role_level"));
        assertEquals("hero", api.getCurRoleInfo().getString("role_name"));
    }

    @Test
    public void miniGameAnswersTheSdkCode() throws Exception {
        ready();
        assertEquals(UnionSdkBridgeImpl.MINI_GAME_ERROR, answer(() -> api.openMiniGame(cb)));
    }

    @Test
    public void lifecycleAndResultsReachTheSdk() throws Exception {
        ready();
        api.onStart(activity);
        api.onResume(activity, cb);
        api.onPause(activity);
        api.onStop(activity);
        api.onRestart(activity);
        api.onDestroy(activity);
        api.onActivityResult(activity, 1, Activity.RESULT_OK, new Intent());
        api.onRequestPermissionsResult(activity, 2, new String[0], new int[0]);
        // Each lifecycle and result call reaches the bridge once, in the order made.
        assertEquals(Arrays.asList("onStart", "onResume", "onPause", "onStop", "onRestart", "onDestroy", "onActivityResult",
                "onRequestPermissionsResult"), calls);
        AssetManager assets = activity.getAssets();
        // Removing the plugin APK from the asset paths and then sending a configuration change
        // should put the plugin back.
        assets.setApkAssets(Arrays.stream(assets.getApkAssets())
                .filter(apk -> !apk.getAssetPath().equals(PluginManager.sPluginApk)).toArray(ApkAssets[]::new), true);
        api.onConfigurationChanged(activity, new Configuration());
        assertTrue(Arrays.asList(assets.getApkPaths()).contains(PluginManager.sPluginApk));
    }

    private final List<String> permissionResults = new ArrayList<>();
    private final IPermissionCallback permissionCb = new IPermissionCallback() {
        public void onPermissionSuccess() { permissionResults.add("granted"); }
        public void onPermissionFail() { permissionResults.add("denied"); }
    };

    private void answerPermissions(int... grants) {
        // Answers the latest permission request with its own request code and permissions, as the
        // system would.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        api.onRequestPermissionsResult(activity, request.requestCode, request.requestedPermissions, grants);
    }

    @Test
    public void permissionResultsReachTheirCallbacks() {
        PermissionTools tools = PermissionTools.getInstance();
        // READ_PHONE_STATE is already granted, so that request is expected to succeed with no
        // system prompt, and the next answer goes to the storage request.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        tools.requestReadPhonePermission(activity, permissionCb);
        tools.requestStoragePermission(activity, permissionCb);
        // The storage and GPS requests each ask for two permissions, hence two grants each, and
        // four successes in all.
        answerPermissions(PERMISSION_GRANTED, PERMISSION_GRANTED);
        tools.requestGpsPermission(activity, permissionCb);
        answerPermissions(PERMISSION_GRANTED, PERMISSION_GRANTED);
        tools.requestPermission(activity, new String[]{Manifest.permission.CAMERA}, 7, permissionCb);
        answerPermissions(PERMISSION_GRANTED);
        assertEquals(Arrays.asList("granted", "granted", "granted", "granted"), permissionResults);
    }

    @Test
    public void emptyOrDeniedPermissionResultsFail() {
        PermissionTools.getInstance().requestReadPhonePermission(activity, permissionCb);
        // An empty result counts as a failure, as does the GPS answer below where one of two
        // permissions is denied.
        answerPermissions();
        PermissionTools.getInstance().requestGpsPermission(activity, permissionCb);
        answerPermissions(PERMISSION_DENIED, PERMISSION_GRANTED);
        assertEquals(Arrays.asList("denied", "denied"), permissionResults);
    }

    @Test
    public void zeusUserIdIsCachedForItsChannelUser() {
        CacheManager.saveZeusCacheData("c1", "z1");
        // The user id is cached under its channel user id, and clearing the cache removes it.
        assertEquals("z1", CacheManager.getCacheZeusUserId("c1"));
        CacheManager.cleaZeusCacheData();
        assertNull(CacheManager.getCacheZeusUserId("c1"));
    }

    @Test
    public void zeusUserIdIsNotGivenToAnotherChannelUser() {
        CacheManager.saveZeusCacheData("c1", "z1");
        // Looking the id up under a different channel user gives null.
        assertNull(CacheManager.getCacheZeusUserId("c2"));
    }
}
