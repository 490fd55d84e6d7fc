/*
 * Tests PluginManager.loadPluginApk with the plugin APK bundled in assets, VendorBackend's plugin
 * endpoints, and the evdelix folder in app files. A newer served plugin becomes the loaded plugin
 * file and stays there, and a recalled version falls back to the bundled APK. The bundled APK also
 * comes back for an update with the wrong MD5, a download that is no APK, and a cached plugin
 * stored under another app or plugin version.
 */
package com.seldalor.sdk.utils;

import static com.evdelix.evdelix_dsdk.ChannelTestSupport.await;
import static org.junit.Assert.*;

import android.content.Context;

import com.evdelix.evdelix_dsdk.ChannelTestSupport;
import com.seldalor.sdk.callback.UnionCallback;
import com.seldalor.sdk.dynamic.internal.DLPluginManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import stub.VendorBackend;

@RunWith(RobolectricTestRunner.class)
public class PluginManagerTest {
    private VendorBackend backend;
    private Context app;
    private byte[] bundled;
    private File plugin;
    private File update;

    @Before
    public void setUp() throws Exception {
        backend = ChannelTestSupport.backend();
        app = RuntimeEnvironment.getApplication();
        try (InputStream in = app.getAssets().open("evdelix_sdk.apk")) {
            bundled = in.readAllBytes();
        }
        plugin = new File(app.getFilesDir(), "evdelix/evdelix_app_plugin.apk");
        update = new File(app.getFilesDir(), "evdelix/evdelix_update_plugin.apk");
        plugin.getParentFile().mkdirs();
    }

    /**
     * Returns how many successes had arrived when await saw the first, so assertEquals(1, load())
     * rules out a second success by then.
     */
    private int load() throws Exception {
        int[] successes = {0};
        PluginManager.loadPluginApk(app, new UnionCallback<Object>() {
            public void onSuccess(Object data) {
                successes[0]++;
            }

            public void onFailure(String message) {
                fail(message);
            }
        });
        await(() -> successes[0] > 0);
        return successes[0];
    }

    /**
     * Copies every entry of the bundled APK and adds an empty assets/newer entry, giving the same
     * package name but different bytes and so a different MD5.
     */
    private byte[] newerApk() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(bundled)); ZipOutputStream zip = new ZipOutputStream(out)) {
            for (ZipEntry entry; (entry = in.getNextEntry()) != null; ) {
                zip.putNextEntry(new ZipEntry(entry.getName()));
                in.transferTo(zip);
            }
            zip.putNextEntry(new ZipEntry("assets/newer"));
        }
        return out.toByteArray();
    }

    private String loaded() throws Exception {
        assertEquals("com.seldalor.launch", DLPluginManager.getInstance().getDlPluginPackage().packageName);
        return VendorBackend.md5(Files.readAllBytes(plugin.toPath()));
    }

    /**
     * Serves the newer plugin as 1.1 and loads once, then resets the backend so that later loads
     * are offered nothing and its request log starts empty.
     */
    private byte[] updated() throws Exception {
        byte[] newer = newerApk();
        backend.servePlugin(newer, "1.1");
        assertEquals(1, load());
        backend.reset();
        return newer;
    }

    @Test
    public void newerPluginIsDownloadedAndKeptForTheNextLoad() throws Exception {
        byte[] newer = updated();
        assertEquals(VendorBackend.md5(newer), loaded());
        assertEquals("1.0&1.1", PreferenceUtil.getString(app, PluginManager.EVDELIX_SDK_PLUGIN_VERSION_OLD_AND_NEW));
        assertEquals(1, load());
        assertEquals(VendorBackend.md5(newer), loaded());
        // updated() cleared the log, so this recall check came from the second load, and it named
        // the old version 1.0.
        assertTrue(backend.requests().stream().anyMatch(r -> r.startsWith("POST /v1/plugin/recall") && r.contains("old_sdk_version=1.0")));
    }

    @Test
    public void recalledPluginIsClearedForTheBundledOne() throws Exception {
        updated();
        // The backend now answers status true for old_sdk_version 1.0, so the next load drops the
        // update and clears the version preference.
        backend.recall("1.0");
        assertEquals(1, load());
        assertEquals(VendorBackend.md5(bundled), loaded());
        assertFalse(update.exists());
        assertEquals("", PreferenceUtil.getString(app, PluginManager.EVDELIX_SDK_PLUGIN_VERSION_OLD_AND_NEW));
    }

    @Test
    public void updateWithAnotherMd5IsDropped() throws Exception {
        // Under cache versions 1 and "1.0" the last test keeps a cached plugin, so only the
        // 4-character fileMd5, which no 32-digit hex digest equals, explains the drop.
        PreferenceUtil.putInt(app, "evdelix_app_cache_version_code", 1);
        PreferenceUtil.putString(app, "evdelix_sdk_cache_version_code", "1.0");
        PreferenceUtil.putString(app, PluginUpdateManager.EVDELIX_SDK_PLUGIN_UPDATE_CONFIG, "{\"fileMd5\":\"0123\"}");
        Files.write(update.toPath(), newerApk());
        assertEquals(1, load());
        assertFalse(update.exists());
        assertEquals(VendorBackend.md5(bundled), loaded());
    }

    @Test
    public void pluginThatIsNoApkFallsBackToTheBundledOne() throws Exception {
        // The MD5 that the backend offers is computed from these very bytes, so the fallback comes
        // from the content not being an APK.
        backend.servePlugin("no apk".getBytes(), "1.1");
        assertEquals(1, load());
        assertEquals(VendorBackend.md5(bundled), loaded());
    }

    @Test
    public void bundledPluginReplacesTheCachedOneWhenGameOrPluginVersionChanges() throws Exception {
        byte[] cached = newerApk();
        // Each case is {app cache version code, plugin cache version, expected plugin}: code 1
        // with "1.0" or "1.5" keeps the cached copy, while code 0, "2.0" or the non-numeric "x"
        // brings back the bundled APK.
        Object[][] cases = {{1, "1.0", cached}, {1, "1.5", cached}, {0, "1.0", bundled}, {1, "2.0", bundled}, {1, "x", bundled}};
        for (Object[] c : cases) {
            Files.write(plugin.toPath(), cached);
            PreferenceUtil.putInt(app, "evdelix_app_cache_version_code", (Integer) c[0]);
            PreferenceUtil.putString(app, "evdelix_sdk_cache_version_code", (String) c[1]);
            load();
            assertEquals(c[0] + " " + c[1], VendorBackend.md5((byte[]) c[2]), loaded());
        }
    }
}
