/*
 * First-in-first-out queue guarded by the instance monitor, with count tracking the number of
 * items. AddQueueItem appends and wakes one waiter, and the three GetQueueItem forms take from the
 * front. They differ in whether they wait forever, wait once with a timeout, or return null when
 * the queue is empty.
 */
package Kickstart3;

import java.util.Vector;

class WaitQueue {
    protected Vector items = new Vector();
    protected int count;
    protected String queueName;

    public WaitQueue(String sTitle) {
        queueName = sTitle;
        count = 0;
    }

    public synchronized Object GetQueueItem(int nWaitTime)
            throws Exception {

        // Waits only once: a timeout, a BumpQueue, another thread's wakeup or an interrupt all
        // fall through to the check below, and a wait time of 0 waits until notified.
        if (count == 0) {
            try {
                wait(nWaitTime);
            } catch (InterruptedException e) {
            }
        }

        if (count == 0) {
            throw new Exception(
                    decodeText(""));
        }

        Object obj = items.firstElement();
        // obj is the first element, so removing its first match removes the front.
        items.removeElement(obj);
        --count;
        return obj;
    }

    public synchronized Object GetQueueItemNoWait() {

        if (count == 0) {
            return null;
        }

        Object obj = items.firstElement();
        items.removeElement(obj);
        --count;
        return obj;
    }

    public synchronized Object GetQueueItem() {

        // The loop rechecks after every wakeup, so a BumpQueue alone sends this caller back to
        // waiting while the queue is empty.
        while (count == 0) {
            try {
                wait();
            } catch (InterruptedException e) {
            }
        }

        Object obj = items.firstElement();
        items.removeElement(obj);
        --count;
        return obj;
    }

    public synchronized void AddQueueItem(Object itemToAdd) {
        ++count;
        items.addElement(itemToAdd);
        notify();
    }

    public synchronized void BumpQueue() {
        notify();
    }

    private static String decodeText(String inputText) {
        final char[] inputTextChars = inputText.toCharArray();
        for (int i = 0, inputTextLength = inputTextChars.length; i < inputTextLength; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 109;
                    break;
                case 1:
                    key = 13;
                    break;
                case 2:
                    key = 53;
                    break;
                case 3:
                    key = 97;
                    break;
                default:
                    key = 34;
                    break;
            }
            inputTextChars[i] = (char) (inputTextChars[i] ^ key);
        }
        return new String(inputTextChars);
    }
}
