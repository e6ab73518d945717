/*
 * Checks that the advertising-id proxy sends its calls through a Binder and reads the replies. A
 * local Binder subclass plays the remote service. It checks the interface token, answers code 1
 * with an id string, and answers any other code by recording the int it was sent and replying with
 * the int 1. When its refuse flag is set it writes a SecurityException instead. The test reads the
 * id and the limit flag first and only then sets refuse, because the flag stays set for every
 * later call.
 */
package ads.identifier.ipc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.os.Binder;
import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AdvertisingIdServiceProxyTest {
    static final String DESCRIPTOR = "com.google.android.gms.ads.identifier.internal.IAdvertisingIdService";

    /** Answers like the id service: 1 gives the id, 2 the limit flag; refused calls get an exception. */
    static class IdService extends Binder {
        boolean refuse;
        int askedFlag = -1;

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
            // enforceInterface rejects the transaction unless the proxy wrote this same interface
            // token before its arguments.
            data.enforceInterface(DESCRIPTOR);
            if (refuse) {
                reply.writeException(new SecurityException("not allowed"));
            } else if (code == 1) {
                reply.writeNoException();
                reply.writeString("38400000-8cf0-11bd-b23e-10b96e40000d");
            } else {
                // Records the int the proxy wrote, so the test can check how the boolean argument
                // travels: queryAdTrackingLimited(false) is expected to send 1.
                askedFlag = data.readInt();
                reply.writeNoException();
                reply.writeInt(1);
            }
            // Returning true marks every code as handled, not only code 1.
            return true;
        }
    }

    @Test
    public void readsIdAndLimitFlag() throws Exception {
        IdService service = new IdService();
        AdvertisingIdServiceProxy proxy = new AdvertisingIdServiceProxy(service);
        assertEquals("38400000-8cf0-11bd-b23e-10b96e40000d", proxy.getAdvertisingId());
        // The reply int 1 must come back from the proxy as true.
        assertTrue(proxy.queryAdTrackingLimited(false));
        assertEquals(1, service.askedFlag);

        service.refuse = true;
        try {
            proxy.getAdvertisingId();
            fail();
        } catch (SecurityException expected) {
            // The proxy must rethrow the exception read from the reply, keeping its message.
            assertEquals("not allowed", expected.getMessage());
        }
    }
}
