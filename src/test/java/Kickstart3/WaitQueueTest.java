/*
 * Checks that WaitQueue returns items first in, first out across all three get methods. On an
 * empty queue, GetQueueItemNoWait gives null and the timed GetQueueItem throws after waiting.
 */
package Kickstart3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

public class WaitQueueTest {

    @Test
    public void itemsComeOutInOrder() throws Exception {
        WaitQueue queue = new WaitQueue("test");
        queue.AddQueueItem("a");
        queue.AddQueueItem("b");
        queue.AddQueueItem("c");
        assertEquals("a", queue.GetQueueItem());
        assertEquals("b", queue.GetQueueItem(100));
        assertEquals("c", queue.GetQueueItemNoWait());
    }

    @Test
    public void emptyQueueTimesOutOrGivesNull() {
        WaitQueue queue = new WaitQueue("test");
        assertNull(queue.GetQueueItemNoWait());
        long start = System.currentTimeMillis();
        try {
            queue.GetQueueItem(200);
            fail("an empty queue gave an item");
        } catch (Exception expected) {
        }
        // Checks for 150 ms instead of the full 200 ms, so that timer granularity cannot fail a
        // wait that did run its course.
        assertTrue(System.currentTimeMillis() - start >= 150);
    }
}
