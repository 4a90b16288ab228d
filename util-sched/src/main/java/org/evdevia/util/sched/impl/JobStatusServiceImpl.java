package org.evdevia.util.sched.impl;

import java.util.UUID;

import org.evdevia.util.sched.IOneTimeScheduler;
import org.evdevia.util.sched.api.IJobStatusService;
import org.evdevia.util.sched.api.JobStatus;

/**
 * Answers job status queries for the jobs of its one-time scheduler; the base of services that
 * run their operations as jobs.
 */
public class JobStatusServiceImpl implements IJobStatusService {
	private IOneTimeScheduler oneTimeScheduler;

	@Override
	public JobStatus getJobStatus(UUID jobId) {
		return oneTimeScheduler.getJobStatus(jobId);
	}

	public IOneTimeScheduler getOneTimeScheduler() {
		return oneTimeScheduler;
	}

	public void setOneTimeScheduler(IOneTimeScheduler oneTimeScheduler) {
		this.oneTimeScheduler = oneTimeScheduler;
	}
}
