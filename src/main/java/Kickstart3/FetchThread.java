/*
 * Runs one fetch for a single device on its own thread, using the dispatcher's engine and random
 * key. A non-empty result is parsed as the device's XML and the engine is told to update that
 * device's status. A null or empty result instead drops the device from the dispatcher's
 * service-tag and IP tables.
 */
package Kickstart3;

class FetchThread extends Thread {
    ChunkReceiver fetchTask;
    Device device;
    private final FetchDispatcher fetchDispatcher; 
    
    public FetchThread(FetchDispatcher fetchDispatcher, Device device) {
        this.fetchDispatcher = fetchDispatcher;
        this.device = device;
    }       
    
    public void run() {
        fetchDispatcher.engine.debugMsg(xorChars("") + device.getServiceTag());
        boolean success = false;
        byte[] b = device.doFetch(fetchDispatcher.engine, xorChars(""), 
                                              fetchDispatcher.randomKey);
        byte[] data = b;
        // A null buffer is treated as length 0, so null and empty results both take the failure
        // path.
        int i = b != null ? data.length : 0;
        if (0 != i)
        {
            device.setXMLString(b, fetchDispatcher.engine);
            success = true;
            fetchDispatcher.engine.
                    debugMsg(xorChars("") +
                             device.getServiceTag());
            fetchDispatcher.engine.debugMsg(device.getXMLString());
        }
        
        if(!success) {
          fetchDispatcher.serviceTagTable.remove(device.getServiceTag()); 
          fetchDispatcher.ipTable.remove(device.getIPAddress().getHostAddress());
          fetchDispatcher.engine.
            debugMsg(xorChars("")
             + device.getServiceTag()); 

        }
        else
            fetchDispatcher.engine.updateSystemStatus(device);
    }

    
	private static String xorChars(String s) {
      char[] arr = s.toCharArray();
	  int key;
      for (int i = 0, len = arr.length; i < len; i++) {
          // Each character is XORed with a key picked by its position modulo 5, so applying the
          // function twice returns the input.
          switch(i % 5) {
              case 0:  key = 0x3D;  break;
              case 1:  key = 0x02;  break;
              case 2:  key = 0x41;  break;
              case 3:  key = 0x5F;  break;
			  default:  key = 0x42;
          }
          arr[i] ^= key;
       }
       return new String(arr);
	}

    
}
