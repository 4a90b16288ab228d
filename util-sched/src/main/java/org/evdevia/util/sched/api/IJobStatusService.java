package org.evdevia.util.sched.api;

import java.util.UUID;

/**
 * The status of scheduled jobs by their UUID.
 */
public interface IJobStatusService {
	/**
	 * @return the status of the job, or null for an unknown UUID.
	 */
	JobStatus getJobStatus(UUID jobId);
}
