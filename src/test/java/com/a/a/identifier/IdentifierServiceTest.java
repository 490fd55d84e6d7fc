/*
 * Robolectric test of the generated binder glue for IdentifierService. A Stub that offers no local
 * interface is passed to asInterface, and the test expects a separate proxy back. Both calls made
 * through that proxy must return the Stub's own answers.
 */
package com.a.a.identifier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.IBinder;
import android.os.IInterface;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class IdentifierServiceTest {

    /** The remote side: a Stub that answers without offering itself as a local interface. */
    private static class Remote extends IdentifierService.Stub {
        @Override
        public String getIdentifier() {
            return "oaid-42";
        }

        @Override
        public boolean isTrackingLimited() {
            return true;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public IInterface queryLocalInterface(String descriptor) {
            // Returning null here stops asInterface from handing back this object itself, so the
            // calls below go through the proxy.
            return null;
        }
    }

    @Test
    public void bothTransactionsGoThroughTheProxy() throws Exception {
        Remote remote = new Remote();
        IdentifierService service = IdentifierService.Stub.asInterface(remote);
        assertNotSame(remote, service);
        assertEquals("oaid-42", service.getIdentifier());
        assertTrue(service.isTrackingLimited());
        // A null binder is expected to give a null interface, not a proxy.
        assertNull(IdentifierService.Stub.asInterface(null));
    }
}
