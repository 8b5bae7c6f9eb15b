/*
 * Consumer thread that takes configuration responses from a WaitQueue and splits each message text
 * into lines. It sends the service tag and those lines to every config status listener, then
 * passes the message to the engine. The loop never ends: a read or handling failure is written to
 * the engine's debug output and the next item is taken.
 */
package Kickstart3;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.util.Enumeration;
import java.util.Vector;

class ConfigSender extends Thread {
    WaitQueue queue;
    KSEngine engine;

    public ConfigSender(WaitQueue queue, KSEngine engine, byte mode, Object owner) {
        this.queue = queue;
        this.engine = engine;
    }

    // hands each configuration message to the listeners and the engine
    public void run() {
        while (true) {
            ResponseMessage msg = (ResponseMessage) queue.GetQueueItem();
            Vector lines = new Vector();
            try {
                BufferedReader reader = new BufferedReader(new StringReader(msg.getMessageString()));
                for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                    lines.addElement(line);
                }
            } catch (IOException e) {
                engine.debugMsg("Cannot read configuration message: " + e);
            }
            // After a read failure the lines read so far are still delivered, so listeners can get
            // a partial or empty array.
            String[] messages = new String[lines.size()];
            lines.copyInto(messages);

            try {
                for (Enumeration e = engine.configStatusListeners.elements(); e.hasMoreElements(); ) {
                    ((KSEventListener) e.nextElement()).ConfigStatusEvent(msg.getServiceTag(), messages);
                }
                // One try covers the listener loop and this call, so a listener that throws skips
                // the remaining listeners and processMessage for this message.
                engine.processMessage(msg);
            } catch (Exception e) {
                engine.debugMsg("Cannot handle configuration message: " + e);
            }
        }
    }
}
