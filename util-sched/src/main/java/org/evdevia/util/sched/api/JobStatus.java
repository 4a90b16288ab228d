package org.evdevia.util.sched.api;

import java.util.List;

/**
 * A snapshot of one job: its state, its result when finished, its exception when failed, and the
 * messages that it logged so far.
 */
public class JobStatus {
	public enum State {
		PENDING, RUNNING, FINISHED, FAILED, CANCELLED
	}

	private final State state;
	private final Object result;
	private final Throwable exception;
	private final List<String> messages;

	public JobStatus(State state, Object result, Throwable exception, List<String> messages) {
		this.state = state;
		this.result = result;
		this.exception = exception;
		this.messages = List.copyOf(messages);
	}

	public State getState() {
		return state;
	}

	public Object getResult() {
		return result;
	}

	public Throwable getException() {
		return exception;
	}

	public List<String> getMessages() {
		return messages;
	}
}
