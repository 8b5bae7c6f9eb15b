/*
 * Runs as a background thread that takes LogBundle events off a WaitQueue, builds a text message
 * from each event's fields and sends it through the engine's nsComm link. If sending fails, the
 * event goes back onto the same queue, the exception is reported through the engine's debugMsg,
 * and the thread pauses five seconds before taking another item, so failed events are retried
 * rather than dropped.
 */
package Kickstart3;

class QueueWorker extends Thread {

  WaitQueue queue;
  String label;
  KSEngine engine;

  protected QueueWorker(WaitQueue queue, String label, KSEngine engine) {
    this.engine = engine;
    this.queue = queue;
    this.label = label;
  }

  public void run() {
    while (true) {
        // The cast assumes every item on this queue is a LogBundle; any other type throws
        // ClassCastException and ends the loop.
        LogBundle evnt = (LogBundle)queue.GetQueueItem();/* get next event to process */
        // 50 is only the starting capacity; the buffer grows as fields are appended.
        StringBuffer evntMsg = new StringBuffer(50);
        evntMsg.append(
            decode(""));
        // servTag and parm1 to parm5 are appended only when they are non-null, while code and type
        // are always appended.
        if (evnt.servTag != null) {
          evntMsg.append(
              decode("") + evnt.servTag + decode(""));
        }
        evntMsg.append(
          decode("") + evnt.code + decode(""));
        evntMsg.append(
          decode("") + evnt.type + decode(""));
        /* parameters are only appended if they are set */
        if (evnt.parm1 != null) {
          evntMsg.append(
            decode("") + evnt.parm1 + decode(""));
        }
        if (evnt.parm2 != null) {
          evntMsg.append(
            decode("") + evnt.parm2 + decode(""));
        }
        if (evnt.parm3 != null) {
          evntMsg.append(
            decode("") + evnt.parm3 + decode(""));
        }
        if (evnt.parm4 != null) {
          evntMsg.append(
            decode("") + evnt.parm4 + decode(""));
        }
        if (evnt.parm5 != null) {
          evntMsg.append(
            decode("") + evnt.parm5 + decode(""));
        }
        evntMsg.append(
        	decode(""));
        try {
            engine.nsComm.sendMsg(evntMsg.toString());
        } catch (Exception e) {
            queue.AddQueueItem(evnt);  /* requeue the event */
            engine.debugMsg(
              decode("") + e
            );
            try {
                // An interrupt only cuts this pause short; it is swallowed and the loop continues.
                sleep(5000);  /* give the server time before the next try */
            } catch (InterruptedException ie) {
            }
        }
    }
  }

   /* XOR-decodes a string with a repeating 5-byte key */
   private static String decode (String s){
    	// Each char is XORed with a key value picked by its index mod 5, so index 7 gives 7 % 5 =
    	// 2 and uses 84; running decode twice returns the input, since XOR undoes itself.
    	char[] chars = s.toCharArray();
      for (int i = 0, len = chars.length; i<len; i++) {
      	switch (i % 5){
          case 0: chars[i]=(char)(chars[i] ^ 24); break;
          case 1: chars[i]=(char)(chars[i] ^ 5);  break;
          case 2: chars[i]=(char)(chars[i] ^ 84); break;
          case 3: chars[i]=(char)(chars[i] ^ 1);  break;
          default: chars[i]=(char)(chars[i] ^ 76);break;
      	}
      }
      return new String (chars);
    }
}
