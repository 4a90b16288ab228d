package org.evdevia.util.sched;

import java.util.UUID;
import java.util.concurrent.Callable;

import org.evdevia.util.sched.api.IJobStatusService;

/**
 * Runs jobs in the background and keeps their status under the UUID that scheduleJob returns. A
 * job that is an ITimedJob runs as that interface says; any other Callable runs once, at once.
 */
public interface IOneTimeScheduler extends IJobStatusService {
	UUID scheduleJob(Callable<?> job);

	void cancelJob(UUID jobId, boolean mayInterruptIfRunning);
}
