/*
 * Extends SLF4J's legacy logger base so that each logging call is formatted once and then sent to
 * the callback held for the current thread and, if enabled there, to the wrapped logger.
 * OneTimeSchedulerImpl sets that thread-local callback just before a job's call and clears it
 * afterwards. Messages logged on other threads, or outside a job, reach only the wrapped logger.
 */
package org.evdevia.util.sched.impl;

import org.evdevia.util.sched.api.ILoggingCallback;
import org.slf4j.Logger;
import org.slf4j.Marker;
import org.slf4j.event.Level;
import org.slf4j.helpers.LegacyAbstractLogger;
import org.slf4j.helpers.MessageFormatter;

/**
 * Writes to the wrapped logger and, while a scheduled job runs on the current thread, also to
 * that job's logging callback.
 */
public class LoggingCallbackLogger extends LegacyAbstractLogger {
	private static final long serialVersionUID = 2176536296262405563L;
	/**
	 * One callback per thread; no value means no job is running on this thread.
	 */
	private static final ThreadLocal<ILoggingCallback> CURRENT_CALLBACK = new ThreadLocal<>();

	private final transient Logger logger;

	public LoggingCallbackLogger(Logger logger) {
		this.logger = logger;
		// Takes the wrapped logger's name, so this logger reports the same name as the logger it
		// wraps.
		this.name = logger.getName();
	}

	static ILoggingCallback getCurrentCallback() {
		return CURRENT_CALLBACK.get();
	}

	/**
	 * Null removes the entry rather than storing null, so a pooled thread keeps no reference to a
	 * finished job's callback.
	 */
	static void setCurrentCallback(ILoggingCallback callback) {
		if (callback == null)
			CURRENT_CALLBACK.remove();
		else
			CURRENT_CALLBACK.set(callback);
	}

	private static boolean hasCallback() {
		return CURRENT_CALLBACK.get() != null;
	}

	@Override
	public boolean isTraceEnabled() {
		// True whenever a callback is set, so a job collects messages at every level; a trace call
		// inside a job reaches the callback even when the wrapped logger only takes info.
		return hasCallback() || logger.isTraceEnabled();
	}

	@Override
	public boolean isDebugEnabled() {
		return hasCallback() || logger.isDebugEnabled();
	}

	@Override
	public boolean isInfoEnabled() {
		return hasCallback() || logger.isInfoEnabled();
	}

	@Override
	public boolean isWarnEnabled() {
		return hasCallback() || logger.isWarnEnabled();
	}

	@Override
	public boolean isErrorEnabled() {
		return hasCallback() || logger.isErrorEnabled();
	}

	@Override
	protected String getFullyQualifiedCallerName() {
		return LoggingCallbackLogger.class.getName();
	}

	@Override
	protected void handleNormalizedLoggingCall(Level level, Marker marker, String messagePattern,
			Object[] arguments, Throwable throwable) {
		// For example, "working on [{}]" with "x" becomes "working on [x]".
		final String message = MessageFormatter.basicArrayFormat(messagePattern, arguments);
		final ILoggingCallback callback = CURRENT_CALLBACK.get();
		if (callback != null)
			callback.log(level, throwable == null ? message : message + ": " + throwable);
		// Checked again because the is...Enabled methods may have let the call through only for
		// the callback.
		if (logger.isEnabledForLevel(level))
			logger.atLevel(level).setCause(throwable).log(message);
	}
}
