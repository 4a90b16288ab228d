/*
 * Drives OneTimeSchedulerImpl on a two-thread scheduled pool and reads status through a
 * JobStatusServiceImpl, polling until a job leaves PENDING and RUNNING. The tests cover a plain
 * callable, a failing one, a timed job that retries, the cancelling of a pending retry, and two
 * concurrent jobs whose messages stay apart, including an inner callable that logs through its
 * outer job's callback.
 */
package org.evdevia.util.sched.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.evdevia.util.sched.ITimedJob;
import org.evdevia.util.sched.api.JobStatus;
import org.evdevia.util.sched.api.JobStatus.State;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class OneTimeSchedulerImplTest {
	/**
	 * Every test job logs through this wrapper, so its messages reach the callback of the job
	 * running on the current thread.
	 */
	private static final Logger clog = new LoggingCallbackLogger(LoggerFactory.getLogger(OneTimeSchedulerImplTest.class));
	/**
	 * Two threads, so both jobs of the last test can run at once and wait for each other at the
	 * latch.
	 */
	private final ScheduledExecutorService executor = Executors.newScheduledThreadPool(2);
	private final OneTimeSchedulerImpl scheduler = new OneTimeSchedulerImpl();
	private final JobStatusServiceImpl statusService = new JobStatusServiceImpl();

	OneTimeSchedulerImplTest() {
		scheduler.setScheduledExecutorService(executor);
		statusService.setOneTimeScheduler(scheduler);
	}

	@AfterEach
	void shutdown() {
		// Also stops pending retries, so no scheduled run outlives the test.
		executor.shutdownNow();
	}

	private JobStatus awaitEnd(UUID id) throws InterruptedException {
		// Gives up after 10 seconds and returns the last status, so a hung job fails an assertion
		// instead of hanging the test.
		final long deadline = System.currentTimeMillis() + 10000;
		JobStatus s = statusService.getJobStatus(id);
		while ((s.getState() == State.PENDING || s.getState() == State.RUNNING) && System.currentTimeMillis() < deadline) {
			Thread.sleep(10);
			s = statusService.getJobStatus(id);
		}
		return s;
	}

	@Test
	void plainCallableRunsOnceWithResultAndMessages() throws InterruptedException {
		final UUID id = scheduler.scheduleJob(() -> {
			clog.info("working on [{}]", "x");
			return 42;
		});
		final JobStatus s = awaitEnd(id);
		assertEquals(State.FINISHED, s.getState());
		assertEquals(42, s.getResult());
		assertEquals(List.of("INFO: working on [x]"), s.getMessages());
		// A UUID that was never scheduled has no status.
		assertNull(statusService.getJobStatus(UUID.randomUUID()));
	}

	@Test
	void failingJobReportsFailed() throws InterruptedException {
		final UUID id = scheduler.scheduleJob(() -> {
			throw new IllegalStateException("boom");
		});
		final JobStatus s = awaitEnd(id);
		assertEquals(State.FAILED, s.getState());
		assertInstanceOf(IllegalStateException.class, s.getException());
	}

	/** Fails until its third run; asks for 50 ms, then 100 ms between runs. */
	static class RetryingJob implements ITimedJob, Callable<Boolean> {
		final List<Long> runTimes = new ArrayList<>();
		int runs;
		boolean done;

		@Override
		public Long getNextExecutionDelay() {
			// runs counts the calls made so far: the delay is 0 before the first run, 50 after the
			// first failure, 100 after the second, and null once a call has succeeded.
			return done ? null : Long.valueOf(runs * 50L);
		}

		@Override
		public Boolean call() {
			runTimes.add(System.nanoTime());
			runs++;
			if (runs < 3)
				throw new IllegalStateException("try " + runs);
			done = true;
			return Boolean.TRUE;
		}
	}

	@Test
	void timedJobRetriesAfterItsDelays() throws InterruptedException {
		final RetryingJob job = new RetryingJob();
		final JobStatus s = awaitEnd(scheduler.scheduleJob(job));
		assertEquals(State.FINISHED, s.getState());
		assertEquals(Boolean.TRUE, s.getResult());
		assertEquals(3, job.runs);
		// nanoTime is monotonic, so the gaps can be compared with the requested delays of 50 and
		// 100 ms.
		assertTrue(TimeUnit.NANOSECONDS.toMillis(job.runTimes.get(1) - job.runTimes.get(0)) >= 50);
		assertTrue(TimeUnit.NANOSECONDS.toMillis(job.runTimes.get(2) - job.runTimes.get(1)) >= 100);
	}

	@Test
	void cancelStopsPendingRetry() throws InterruptedException {
		final ITimedJob slow = new RetryingJob() {
			@Override
			public Long getNextExecutionDelay() {
				// Runs once at once, then asks for 60 s, so after its first failure the job sits
				// PENDING.
				return runs == 0 ? Long.valueOf(0) : Long.valueOf(60000);
			}
		};
		final UUID id = scheduler.scheduleJob((Callable<?>) slow);
		// Waits for the first call to start.
		while (((RetryingJob) slow).runs == 0)
			Thread.sleep(10);
		// Gives that run time to fail and to schedule its retry, which puts the job back to
		// PENDING.
		Thread.sleep(50);
		assertEquals(State.PENDING, statusService.getJobStatus(id).getState());
		scheduler.cancelJob(id, true);
		assertEquals(State.CANCELLED, awaitEnd(id).getState());
		// The cancelled 60 s retry never ran, so there was only the first call.
		assertEquals(1, ((RetryingJob) slow).runs);
	}

	@Test
	void messagesLandInTheirOwnJobAndInnerCallablesUseOuterCallback() throws Exception {
		// Each job counts down and then waits, so both are running on separate threads before
		// either logs; this shows that the thread-local callback keeps their messages apart.
		final CountDownLatch bothRunning = new CountDownLatch(2);
		final Callable<String> other = () -> {
			bothRunning.countDown();
			bothRunning.await(5, TimeUnit.SECONDS);
			clog.warn("other job");
			return "other";
		};
		final HasLoggingCallable<String> outer = new HasLoggingCallable<String>() {
			@Override
			public String call() throws Exception {
				bothRunning.countDown();
				bothRunning.await(5, TimeUnit.SECONDS);
				clog.info("outer");
				// Built with the outer job's callback, so the inner callable's direct log lands in
				// the outer job.
				return new HasLoggingCallable<String>(getCallback()) {
					@Override
					public String call() {
						getCallback().log(org.slf4j.event.Level.DEBUG, "inner via callback");
						// This also reaches the outer job, because the thread-local callback on
						// this thread is still the outer Job.
						clog.error("inner", new RuntimeException("x"));
						return "done";
					}
				}.call();
			}
		};
		final UUID outerId = scheduler.scheduleJob(outer);
		final UUID otherId = scheduler.scheduleJob(other);
		// Each message is the level, ": " and the text, with the throwable appended after another
		// ": ".
		assertEquals(List.of("INFO: outer", "DEBUG: inner via callback", "ERROR: inner: java.lang.RuntimeException: x"),
				awaitEnd(outerId).getMessages());
		assertEquals(List.of("WARN: other job"), awaitEnd(otherId).getMessages());
	}
}
