/*
 * A Runnable that a ThreadTimer starts and registers itself with through setThreadTimer.
 */
package org.evdevia.util.thread;

public interface TimedThread extends Runnable
{
    public void setThreadTimer(ThreadTimer timer);
}
