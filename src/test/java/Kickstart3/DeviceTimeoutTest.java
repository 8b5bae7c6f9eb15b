/*
 * Checks expiry: a configured device in the session table, given an app ID count of 2, is not
 * expired at first. It must count as expired once a MessageDispatcher built with 0.5 has run for
 * about three seconds.
 */
package Kickstart3;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Hashtable;

import org.junit.Test;

public class DeviceTimeoutTest {

    @Test
    public void silentDeviceExpiresAfterTicks() throws Exception {
        Hashtable sessions = new Hashtable();
        Device device = new Device("127.0.0.1", "model", "ABCDE", "mac", "cfg",
                Device.STATUS_CONFIGURED, "1.0", null, null);
        device.setAppIdCount(2);
        sessions.put("ABCDE", device);

        new MessageDispatcher(new WaitQueue("in"), new WaitQueue("out"), null,
                sessions, new Hashtable(), 0.5);
        assertFalse(device.isAppIdExpired());
        Thread.sleep(3200);
        assertTrue(device.isAppIdExpired());
    }
}
