/*
 * Background thread that calls tick(arg) on a MessageDispatcher forever, sleeping millis between
 * calls. An interrupt only cuts the current sleep short, and tick then runs at once.
 */
package Kickstart3;

class TickTimer extends Thread {
    MessageDispatcher target;
    Object arg;
    int millis;

    public TickTimer(MessageDispatcher target, Object arg, int millis) {
        this.target = target;
        this.arg = arg;
        this.millis = millis;
    }

    // calls the dispatcher's tick every millis milliseconds
    public void run() {
        while (true) {
            try {
                Thread.sleep(millis);
            } catch (InterruptedException e) {
            }
            target.tick(arg);
        }
    }
}
