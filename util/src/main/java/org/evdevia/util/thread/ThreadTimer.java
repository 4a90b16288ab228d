/*
 * A TimerTask whose first run starts the given TimedThread and whose later runs wake that thread
 * from waitToBeFinished, so it can work once per tick until requestStop.
 */
package org.evdevia.util.thread;

import java.util.TimerTask;

public class ThreadTimer extends TimerTask {
    private TimedThread   thread;
    private boolean       started;
    private ThreadStopper stopper;

    public ThreadTimer(TimedThread thread) {
        this.thread = thread;
        started = false;
        stopper = new ThreadStopper();
        thread.setThreadTimer(this);
    }

    public void run() {
        if (!started) {
            ((Thread) thread).start();

            started = true;
        } else {
            stopper.resume();
        }
    }

    public void requestStop() {
        stopper.requestStop();
    }

    public boolean isToBeFinished() {
        return stopper.isToBeFinished();
    }
    
    public void waitToBeFinished() throws InterruptedException {
        stopper.waitToBeFinished();
    }
}
