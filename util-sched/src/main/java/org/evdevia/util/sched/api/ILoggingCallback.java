package org.evdevia.util.sched.api;

import org.slf4j.event.Level;

/**
 * Receives the messages that a job logs.
 */
public interface ILoggingCallback {
	void log(Level level, String message);
}
