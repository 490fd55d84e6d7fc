/*
 * Helpers for the channel tests: backend() returns the shared VendorBackend cleared of earlier
 * state, and await() polls a condition while draining Robolectric's main looper, failing after 15
 * s.
 */
package com.evdelix.evdelix_dsdk;

import static org.junit.Assert.assertTrue;

import android.os.Looper;

import org.robolectric.Shadows;

import java.util.function.BooleanSupplier;

import stub.VendorBackend;

public final class ChannelTestSupport {
    public static VendorBackend backend() throws Exception {
        VendorBackend backend = VendorBackend.start();
        backend.reset();
        return backend;
    }

    public static void idle() {
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }

    public static void await(BooleanSupplier done) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 15000;
        for (idle(); !done.getAsBoolean(); idle()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            Thread.sleep(20);
        }
        // Drains once more after success, so tasks that the finishing callback posted still run.
        idle();
    }
}
