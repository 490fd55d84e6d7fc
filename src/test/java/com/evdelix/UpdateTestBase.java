/*
 * Shared Robolectric fixture for the update and download tests. It provides a fake backend serving
 * a fixed 64 KiB random package, a created DownLoadService whose binder is what bindService
 * returns, and a started Activity. Subclasses use await to poll a condition while draining the
 * main looper, and showDialog to drive a check until its UpdateDialog appears. installFile and
 * partialFile locate the finished and the partial download.
 */
package com.evdelix;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.FileProvider;
import android.widget.TextView;

import com.evdelix.download.DownLoadService;
import com.evdelix.download.dbcontrol.FileHelper;
import com.evdelix.downloader.R;
import com.evdelix.view.UpdateDialog;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Map;
import java.util.Random;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import stub.VendorBackend;

@RunWith(RobolectricTestRunner.class)
public abstract class UpdateTestBase {
    protected static final byte[] APK = new byte[64 * 1024];
    protected static final String APK_MD5;
    static {
        // Seed 7 gives the same package bytes, and so the same APK_MD5, in every run.
        new Random(7).nextBytes(APK);
        try {
            // A failing hash aborts class initialization, so no test can run with APK_MD5 unset.
            APK_MD5 = VendorBackend.md5(APK);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    protected VendorBackend backend;
    protected Activity activity;
    protected ServiceController<DownLoadService> service;

    @Before
    public void startUpdateFixture() throws Exception {
        backend = VendorBackend.start();
        backend.reset();
        Application app = RuntimeEnvironment.getApplication();
        // Storage permission is granted by default, and tests that need the denied path revoke it
        // themselves.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Robolectric.buildService(DownLoadService.class).create().destroy();
        service = Robolectric.buildService(DownLoadService.class).create();
        Intent intent = new Intent(app, DownLoadService.class);
        // Binding with this intent connects straight to the created service's binder, so the code
        // under test talks to the same DownLoadService that the test controls and destroys.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(app, DownLoadService.class), service.get().onBind(intent));
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // FileProvider caches the external storage root, which Robolectric moves for every test.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    @After
    public void stopDownloads() {
        // Destroying the service after each test stops downloads that would otherwise run on into
        // the next test.
        service.destroy();
    }

    protected static void await(BooleanSupplier condition) throws InterruptedException {
        // Polls every 20 ms for up to 15 s and idles the main looper each time, so posted
        // callbacks run. Running out of time fails the test with "timed out".
        long deadline = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /** Offers version 2 at the level, runs the check and returns the dialog once bound to the service. */
    protected UpdateDialog showDialog(int level) throws Exception {
        backend.servePackage(APK, 2, "1.1", level);
        // Remembering the dialog shown before the check means the wait ends only on a new dialog,
        // even if an older one is still the latest.
        Dialog shown = ShadowDialog.getLatestDialog();
        new UpdateApi2().checkUpdate(activity, r -> {});
        await(() -> ShadowDialog.getLatestDialog() != shown);
        // One more idle lets work posted after the dialog appears, such as binding to the service,
        // finish.
        shadowOf(Looper.getMainLooper()).idle();
        return (UpdateDialog) ShadowDialog.getLatestDialog();
    }

    protected static TextView install(UpdateDialog dialog) {
        return dialog.findViewById(R.id.dlhm_update_install);
    }

    protected static File installFile() {
        // A finished download is named with the package MD5 in parentheses before the file name,
        // as in "(md5)game_2.apk".
        return new File(FileHelper.getFileDefaultPath(), "(" + APK_MD5 + ")game_2.apk");
    }

    protected static File partialFile() {
        File[] files = new File(FileHelper.getTempDirPath()).listFiles();
        // A missing or empty temp directory yields a File named "none" in place of null, so
        // callers can call exists() on the result directly.
        return files == null || files.length == 0 ? new File("none") : files[0];
    }
}
