/*
 * Calls work() in a loop until close() is called, pausing on waitLock whenever work() returns
 * true; close() both stops the loop and wakes a pausing thread early.
 */
package test;

public abstract class DefaultRunnable implements Runnable {

    /**
     * Volatile so the looping thread sees close()'s write without taking the lock.
     */
    private volatile boolean active = true;
    private final Object waitLock = new Object();

    private int waitTimeMS;

    public void close() {
        this.active = false;

        synchronized (this.waitLock) {
            this.waitLock.notifyAll();
        }
    }

    @Override
    public void run() {
        while (this.active) {
            /* Wait up to waitTimeMS (or until close) whenever work() returns true */
            if (this.work()) {
                synchronized (this.waitLock) {
                    try {
                        this.waitLock.wait(this.waitTimeMS);
                    }
                    catch (InterruptedException ie) {
                        /* Do nothing */
                    }
                }
            }
        }
    }

    /**
     * True requests a pause before the next call; false loops again immediately.
     */
    public abstract boolean work();

}
