package org.evdevia.util.sched;

/**
 * A job that IOneTimeScheduler runs again and again: first after getNextExecutionDelay(), then
 * after each new delay, until that is null.
 */
public interface ITimedJob {
	/**
	 * @return the delay before the next run in milliseconds, or null for no further run.
	 */
	Long getNextExecutionDelay();
}
