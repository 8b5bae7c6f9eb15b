/*
 * Worker thread that drains a WaitQueue of Device objects and configures them one by one through
 * doConfig. Each call gets the engine, random key, locale and both system tables given at
 * construction. A failure on one device is logged and the loop moves on; the thread never returns.
 */
package Kickstart3;

import java.util.Hashtable;
import java.util.Locale;

class DeviceScheduler extends Thread {
    WaitQueue queue;
    KSEngine engine;
    double randomKey;
    Hashtable systemsByAddress;
    Hashtable systemsByTag;
    Locale locale;

    public DeviceScheduler(WaitQueue queue, KSEngine engine, double randomKey,
                           Hashtable systemsByAddress, Hashtable systemsByTag, Locale locale) {
        this.queue = queue;
        this.engine = engine;
        this.randomKey = randomKey;
        this.systemsByAddress = systemsByAddress;
        this.systemsByTag = systemsByTag;
        this.locale = locale;
    }

    // takes devices from the queue and configures them one at a time
    public void run() {
        while (true) {
            Device device = (Device) queue.GetQueueItem();
            try {
                device.doConfig(engine, randomKey, null, locale, systemsByAddress, systemsByTag);
            } catch (Exception e) {
                engine.debugMsg("Configuration of " + device.getServiceTag() + " failed: " + e);
            }
        }
    }
}
