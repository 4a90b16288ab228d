/*
 * Keeps one Job per scheduled callable in a concurrent map, under a random UUID, and runs it on
 * the injected executor, which must be set before scheduleJob. scheduleNext either puts a job back
 * to PENDING with a new future, or ends it as FINISHED or FAILED according to its last run; cancel
 * marks it CANCELLED and cancels its pending future. Each Job's state is guarded by its own
 * monitor, but the callable runs outside that monitor, so status queries and log calls are not
 * blocked during a long run.
 */
package org.evdevia.util.sched.impl;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.evdevia.util.sched.IOneTimeScheduler;
import org.evdevia.util.sched.ITimedJob;
import org.evdevia.util.sched.api.ILoggingCallback;
import org.evdevia.util.sched.api.JobStatus;
import org.evdevia.util.sched.api.JobStatus.State;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.event.Level;

/**
 * Runs jobs on the ScheduledExecutorService it is given (in OSGi, the one registered with
 * pool.name=sched-util) and keeps their status. While a job runs, LoggingCallbackLogger writes
 * into the job's messages.
 */
public class OneTimeSchedulerImpl implements IOneTimeScheduler {
	private static final Logger log = LoggerFactory.getLogger(OneTimeSchedulerImpl.class);

	private ScheduledExecutorService scheduledExecutorService;
	private final Map<UUID, Job> jobs = new ConcurrentHashMap<>();

	private final class Job implements Runnable, ILoggingCallback {
		private final UUID id;
		private final Callable<?> callable;
		/**
		 * Guarded by the Job monitor: the running job's thread adds to it while other threads read
		 * it through getStatus.
		 */
		private final List<String> messages = new ArrayList<>();
		private State state = State.PENDING;
		private Object result;
		private Throwable exception;
		/**
		 * Future of the latest scheduled run; each scheduleNext replaces it.
		 */
		private Future<?> future;

		Job(UUID id, Callable<?> callable) {
			this.id = id;
			this.callable = callable;
		}

		@Override
		public synchronized void log(Level level, String message) {
			messages.add(level + ": " + message);
		}

		synchronized JobStatus getStatus() {
			// The status copies the message list, so a snapshot does not change when the job logs
			// more.
			return new JobStatus(state, result, exception, messages);
		}

		/**
		 * Schedules the next run after delay, or ends the job with its last outcome when delay is
		 * null.
		 */
		synchronized void scheduleNext(Long delay) {
			// A cancel made during a run wins over the rescheduling that the run asks for when it
			// ends.
			if (state == State.CANCELLED)
				return;
			if (delay == null) {
				// Only the last run counts: a job that fails twice and then succeeds ends as
				// FINISHED.
				state = exception == null ? State.FINISHED : State.FAILED;
				log.debug("Job [{}] ended as [{}].", id, state);
			} else {
				state = State.PENDING;
				future = scheduledExecutorService.schedule(this, delay, TimeUnit.MILLISECONDS);
			}
		}

		synchronized void cancel(boolean mayInterruptIfRunning) {
			// Jobs that have already ended stay as they are. A running job cancelled without
			// interruption finishes its call, but its scheduleNext then returns at the CANCELLED
			// check.
			if (state == State.PENDING || state == State.RUNNING) {
				state = State.CANCELLED;
				if (future != null)
					future.cancel(mayInterruptIfRunning);
			}
		}

		@Override
		public void run() {
			synchronized (this) {
				// A run whose future was cancelled too late to stop it returns here without
				// calling the job.
				if (state == State.CANCELLED)
					return;
				state = State.RUNNING;
			}
			// scheduleJob gave every HasLoggingCallable a callback, this job's unless it had one
			final ILoggingCallback callback = callable instanceof HasLoggingCallable<?>
					? ((HasLoggingCallable<?>) callable).getCallback() : this;
			// Set only around the call, so the logger writes into this job only while its callable
			// runs on this thread.
			LoggingCallbackLogger.setCurrentCallback(callback);
			Object r = null;
			Throwable t = null;
			try {
				r = callable.call();
			} catch (Throwable e) {
				t = e;
				log.warn("Job [{}] failed.", id, e);
			} finally {
				// Cleared in finally so a pooled thread carries no callback into its next task,
				// even after a failure.
				LoggingCallbackLogger.setCurrentCallback(null);
			}
			synchronized (this) {
				// Replaced on every run, so the exception of a failed earlier try does not remain
				// after a later success.
				result = r;
				exception = t;
			}
			// The delay is asked after the call, so a timed job can base its next delay on the
			// outcome of this run.
			scheduleNext(callable instanceof ITimedJob ? ((ITimedJob) callable).getNextExecutionDelay() : null);
		}
	}

	@Override
	public UUID scheduleJob(Callable<?> job) {
		final UUID id = UUID.randomUUID();
		final Job j = new Job(id, job);
		// A callback given at construction, such as an outer job's, is kept.
		if (job instanceof HasLoggingCallable<?> && ((HasLoggingCallable<?>) job).getCallback() == null)
			((HasLoggingCallable<?>) job).setCallback(j);
		// Stored before the first scheduling, so getJobStatus finds the job even if it runs at
		// once.
		jobs.put(id, j);
		// A plain callable gets a delay of 0 and, after one run, null, so it runs once. A timed
		// job whose first delay is null ends at once as FINISHED without running.
		j.scheduleNext(job instanceof ITimedJob ? ((ITimedJob) job).getNextExecutionDelay() : Long.valueOf(0));
		return id;
	}

	@Override
	public void cancelJob(UUID jobId, boolean mayInterruptIfRunning) {
		final Job j = jobs.get(jobId);
		// Unknown ids are ignored.
		if (j != null)
			j.cancel(mayInterruptIfRunning);
	}

	@Override
	public JobStatus getJobStatus(UUID jobId) {
		final Job j = jobs.get(jobId);
		return j == null ? null : j.getStatus();
	}

	public void setScheduledExecutorService(ScheduledExecutorService scheduledExecutorService) {
		this.scheduledExecutorService = scheduledExecutorService;
	}
}
