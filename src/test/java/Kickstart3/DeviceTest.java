/*
 * Checks that setCommands turns command strings into bytes in which each line, the last one
 * included, ends in one newline.
 */
package Kickstart3;

import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;

public class DeviceTest {

    @Test
    public void commandLinesEndInOneNewlineByte() {
        Device device = new Device();
        device.setCommands(new String[] {"restart", "poweron"});
        assertArrayEquals("restart\npoweron\n".getBytes(), device.getCommands());
    }
}
