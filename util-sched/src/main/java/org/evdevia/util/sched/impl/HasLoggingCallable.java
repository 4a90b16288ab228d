package org.evdevia.util.sched.impl;

import java.util.concurrent.Callable;

import org.evdevia.util.sched.api.ILoggingCallback;

/**
 * A job with a logging callback. Made without one, it gets the callback of its own job when the
 * scheduler runs it; made with one, e.g. the callback of an outer job that calls it directly, it
 * logs there.
 */
public abstract class HasLoggingCallable<T> implements Callable<T> {
	private ILoggingCallback callback;

	public HasLoggingCallable() {
	}

	public HasLoggingCallable(ILoggingCallback callback) {
		this.callback = callback;
	}

	public ILoggingCallback getCallback() {
		return callback;
	}

	void setCallback(ILoggingCallback callback) {
		this.callback = callback;
	}
}
