/*
 * Checks PackageInfoUtil against the test app's manifest: the app id, the SDK version "1.0" handed
 * to a listener, and checkNewPackage, which answers false for "1.0" and true for a higher version
 * with either flag.
 */
package com.evdelix.utils;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.evdelix.CommonListener;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PackageInfoUtilTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void readsTheAppIdAndTheSdkVersionAndComparesVersions() throws Exception {
        assertEquals("10001", PackageInfoUtil.getEvdelixAppId(context));
        assertEquals("1.0", result(l -> PackageInfoUtil.getEvdelixVersion(context, l)));
        assertEquals(false, result(l -> PackageInfoUtil.checkNewPackage(context, true, "1.0", l)));
        assertEquals(true, result(l -> PackageInfoUtil.checkNewPackage(context, true, "1.1", l)));
        assertEquals(false, result(l -> PackageInfoUtil.checkNewPackage(context, false, "1.0", l)));
        assertEquals(true, result(l -> PackageInfoUtil.checkNewPackage(context, false, "2.0", l)));
    }

    @SuppressWarnings({"rawtypes", "unchecked"})
    private static Object result(Consumer<CommonListener> call) throws InterruptedException {
        List<Object> results = new ArrayList<>();
        // results::add serves as the raw CommonListener and keeps whatever value the call reports.
        call.accept(results::add);
        long deadline = System.currentTimeMillis() + 10000;
        while (results.isEmpty() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertEquals(1, results.size());
        return results.get(0);
    }
}
