/*
 * A stop flag guarded by the monitor; waiters wake on requestStop, which sets the flag, or on
 * resume, which only wakes them.
 */
package org.evdevia.util.thread;

public class ThreadStopper {
    boolean toBeFinished = false;

    public synchronized boolean isToBeFinished() {
        return toBeFinished;
    }

    /**
     * Waits once, so false may come back after a resume or a timeout.
     */
    public synchronized boolean waitToBeFinished(long timeout) throws InterruptedException {
        if (!toBeFinished)
            wait(timeout);
        return toBeFinished;
    }

    public synchronized void waitToBeFinished() throws InterruptedException {
        if (!toBeFinished)
            wait();
    }

    public synchronized void requestStop() {
        toBeFinished = true;
        notifyAll();
    }
    
    public synchronized void resume() {
        notifyAll();
    }
}
