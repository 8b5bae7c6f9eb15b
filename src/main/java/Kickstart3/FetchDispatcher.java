package Kickstart3;

import java.util.Hashtable;

class FetchDispatcher extends Thread {
    WaitQueue queue;
    Device device;
    KSEngine engine;
    double randomKey;
    Hashtable serviceTagTable;
    Hashtable ipTable;
    
    public FetchDispatcher(WaitQueue queue, KSEngine engine, 
                         double randomKey, Hashtable serviceTagTable, Hashtable ipTable) {
        this.engine = engine;
        this.queue = queue;
        this.randomKey = randomKey;
        this.serviceTagTable = serviceTagTable;
        this.ipTable = ipTable;
    }       

    // takes devices from the queue and starts a fetch thread for each
    public void run() {
        while (true) {
            // Get the device from the queue
            device = (Device) queue.GetQueueItem();             
            
            (new FetchThread(this, device)).start();
        }     
  }
}
