/*
 * Robolectric tests of UpdateApi2's check-then-show flow, run against the fake backend from
 * UpdateTestBase. Each test serves a version-2 package at some update level and runs checkUpdate.
 * It then waits on the recorded HTTP requests, the shown dialogs or the deleted files. Counting
 * showUpdate's listener calls shows whether an update is being held for the user. The version rule
 * is tested without a server by setting UpdateApi2's private fields through reflection.
 */
package com.evdelix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.os.Looper;

import com.evdelix.download.dbcontrol.FileHelper;
import com.evdelix.view.UpdateDialog;

import java.io.File;
import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class UpdateApi2Test extends UpdateTestBase {

    @Test
    public void checkUpdateReportsAtOnceThenProbesRangesAndShowsTheDialog() throws Exception {
        // Version 2 is served while the installed version code is 1, as the first request's
        // package_version_code parameter shows.
        backend.servePackage(APK, 2, "1.1", DLConstants.UpdateLevel.NEW_VERSION.value);
        AtomicInteger init = new AtomicInteger();
        new UpdateApi2().checkUpdate(activity, r -> init.incrementAndGet());
        // The init listener has already run once when checkUpdate returns, before any server
        // answer arrives.
        assertEquals(1, init.get());
        await(() -> ShadowDialog.getLatestDialog() instanceof UpdateDialog);
        List<String> requests = backend.requests();
        // Requests come in this order: the update-info POST first, then a GET on the package URL,
        // and only after that is the dialog shown.
        assertTrue(requests.get(0).matches("POST /v1/zgx/sdkVersionUpdateInfo .*package_version_code=1.*"));
        assertTrue(requests.get(1).startsWith("GET /pkg/game_2.apk"));
    }

    @Test
    public void withoutAnUpdateOldDownloadsAreClearedAndShowUpdateAnswersAtOnce() throws Exception {
        // At level OFF no update applies, so showUpdate calls its listener straight away.
        backend.servePackage(APK, 2, "1.1", DLConstants.UpdateLevel.OFF.value);
        AtomicInteger shown = new AtomicInteger();
        UpdateApi2 api = checkClears();
        api.showUpdate(activity, r -> shown.incrementAndGet());
        assertEquals(1, shown.get());

        // With storage permission denied and a real update offered, old files must still be
        // cleared, but the permission toast shows and the package is never fetched.
        shadowOf(activity.getApplication()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        backend.servePackage(APK, 2, "1.1", DLConstants.UpdateLevel.NEW_VERSION.value);
        checkClears();
        assertEquals("请打开存储权限，否则无法执行更新操作", ShadowToast.getTextOfLatestToast());
        // noneMatch runs over every recorded request, so this also proves the earlier OFF check
        // never fetched the package.
        assertTrue(backend.requests().stream().noneMatch(r -> r.startsWith("GET /pkg/")));
    }

    /**
     * Plants one finished and one partial download file, runs a check, and waits until both are
     * deleted. It then asserts that no dialog was shown.
     */
    private UpdateApi2 checkClears() throws Exception {
        File old = new File(FileHelper.getFileDefaultPath(), "old.apk");
        File partial = new File(FileHelper.getTempDirPath(), "old.apk");
        for (File file : new File[]{old, partial}) {
            file.getParentFile().mkdirs();
            // createNewFile must report a new file, so the wait below really observes a deletion
            // by the check.
            assertTrue(file.createNewFile());
        }
        UpdateApi2 api = new UpdateApi2();
        api.checkUpdate(activity, r -> {});
        await(() -> !old.exists() && !partial.exists());
        assertNull(ShadowDialog.getLatestDialog());
        return api;
    }

    /**
     * A check started on an activity that is destroyed before the answer arrives must show
     * nothing. A second check on a live activity then shows exactly one dialog.
     */
    @Test
    public void noDialogShowsOnAnActivityClosedBeforeTheCheckEnds() throws Exception {
        backend.servePackage(APK, 2, "1.1", DLConstants.UpdateLevel.NEW_VERSION.value);
        ActivityController<Activity> closed = Robolectric.buildActivity(Activity.class).setup();
        new UpdateApi2().checkUpdate(closed.get(), r -> {});
        closed.pause().stop().destroy();
        // Waiting for the package GET means the closed activity's check got past its probe before
        // the second check starts.
        await(() -> backend.requests().stream().anyMatch(r -> r.startsWith("GET /pkg/")));
        // Probes run one after another, so this dialog comes after the closed activity's probe.
        new UpdateApi2().checkUpdate(activity, r -> {});
        await(() -> ShadowDialog.getLatestDialog() instanceof UpdateDialog);
        // Exactly one dialog, the live activity's, proves the destroyed activity got none.
        assertEquals(1, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void showUpdateWaitsForTheDialogToBeDismissed() throws Exception {
        backend.servePackage(APK, 2, "1.1", DLConstants.UpdateLevel.FOCUS.value);
        UpdateApi2 api = new UpdateApi2();
        api.checkUpdate(activity, r -> {});
        await(() -> backend.requests().stream().anyMatch(r -> r.startsWith("GET /pkg/")));
        AtomicInteger before = new AtomicInteger();
        // While the FOCUS dialog is up, showUpdate holds its listener back.
        api.showUpdate(activity, r -> before.incrementAndGet());
        await(() -> ShadowDialog.getLatestDialog() instanceof UpdateDialog);
        assertEquals(0, before.get());
        ShadowDialog.getLatestDialog().dismiss();
        // Dialog dismiss callbacks run through the main looper, so the listener fires only after
        // this idle.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, before.get());
        AtomicInteger after = new AtomicInteger();
        // Once the dialog has been dismissed nothing is held, so a second showUpdate answers at
        // once.
        api.showUpdate(activity, r -> after.incrementAndGet());
        assertEquals(1, after.get());
    }

    @Test
    public void anUpdateAppliesOnlyToAParsableVersionAboveTheInstalledOne() throws Exception {
        // With installed code 1, "2" is offered, while an equal, lower or unparsable code is not.
        assertTrue(offered("2"));
        assertFalse(offered("1"));
        assertFalse(offered("0"));
        assertFalse(offered("2a"));
    }

    /** Whether showUpdate holds its listener back for the answer, as it does when an update applies. */
    private boolean offered(String versionCode) throws Exception {
        UpdateApi2 api = new UpdateApi2();
        set(api, "hasStoragePermission", true);
        set(api, "packageVersionCode", 1);
        set(api, "updateRequestResult", new JSONObject().put("update_level", 1).put("version_code", versionCode)
                .put("version_name", "1.1").put("pkg_url", "https://sdk.example/pkg/game_2.apk").put("file_md5", "ab"));
        AtomicInteger called = new AtomicInteger();
        api.showUpdate(activity, r -> called.incrementAndGet());
        return called.get() == 0;
    }

    private static void set(Object target, String name, Object value) throws Exception {
        // getDeclaredField finds only fields declared on UpdateApi2 itself, and setAccessible
        // lifts the private access check.
        Field field = UpdateApi2.class.getDeclaredField(name);
        field.setAccessible(true);
        field.set(target, value);
    }
}
