/*
 * Adapts SLF4J logging calls to an OSGi-style log service. Each logger carries a name. Every level
 * check asks the shared Slf4OSGiLogService for that name's current threshold. Every enabled call
 * formats its message, prefixes the name and hands the text, with any throwable, to that same
 * service. Marker arguments are dropped by the inherited SLF4J base class, which routes the marker
 * overloads to the plain ones.
 */
package org.evdevia.util.slf4osgi;

import org.osgi.service.log.LogService;
import org.slf4j.helpers.FormattingTuple;
import org.slf4j.helpers.MarkerIgnoringBase;
import org.slf4j.helpers.MessageFormatter;

/**
 * Levels use the LogService numbering, where a smaller number is more severe: error 1, warning 2,
 * info 3, debug 4, and trace borrows 5.
 */
public class Slf4OSGiLogger extends MarkerIgnoringBase {
	private static final long serialVersionUID = -4852626554426219216L;

	/**
	 * The shared service both supplies the per-name threshold and receives all output, so every
	 * method below goes through it.
	 */
	private final Slf4OSGiLogService logService;

	/**
	 * The name is stored in the field inherited from the SLF4J base, so getName returns it; it
	 * serves both as the key for the level lookup and as the message prefix.
	 */
	public Slf4OSGiLogger(final String name, final Slf4OSGiLogService logService) {
		this.name = name;
		this.logService = logService;
	}

	protected int getLogLevel() {
		// The threshold is fetched from the service on every check rather than cached here, so
		// whatever the service returns for this name at call time decides.
		return this.logService.getLogLevel(this.name);
	}

	protected boolean isLogLevelEnabled(final int level) {
		// A call passes when its level number is at most the threshold; with a threshold of 3
		// (info), warning gives 2 <= 3 and is written, while debug gives 4 <= 3 and is dropped.
		return level <= getLogLevel();
	}

	protected String formatMsg(final String msg) {
		// With name "app.db" and message "open", the written text is "app.db - open"; a null
		// message becomes "app.db - null" through string concatenation.
		return getName() + " - " + msg;
	}

	/**
	 * Writes a formatted message with the throwable that the formatter took from the last argument.
	 * Placeholders "{}" are filled before the name prefix is added, so a "{}" inside the logger
	 * name is never substituted.
	 */
	private void log(final int level, final FormattingTuple ft) {
		// No level check happens here, so each caller must test the matching is...Enabled method
		// first, as every public method in this class does.
		this.logService.log(level, formatMsg(ft.getMessage()), ft.getThrowable());
	}

	// Trace is enabled one level above debug, but its messages are written at debug level.
	@Override
	public boolean isTraceEnabled() {
		// The literal 5 is one past LOG_DEBUG, so trace needs a threshold of 5 or higher; a
		// threshold of 4 enables debug but not trace.
		return isLogLevelEnabled(5);
	}

	@Override
	public void trace(final String msg) {
		// Testing the level before formatting skips the string building and MessageFormatter work
		// for disabled levels.
		if (isTraceEnabled())
			this.logService.log(LogService.LOG_DEBUG, formatMsg(msg));
	}

	@Override
	public void trace(final String format, final Object arg) {
		if (isTraceEnabled())
			log(LogService.LOG_DEBUG, MessageFormatter.format(format, arg));
	}

	@Override
	public void trace(final String format, final Object arg1, final Object arg2) {
		if (isTraceEnabled())
			log(LogService.LOG_DEBUG, MessageFormatter.format(format, arg1, arg2));
	}

	@Override
	public void trace(final String format, final Object[] argArray) {
		// arrayFormat serves three or more arguments; SLF4J treats a trailing Throwable in the
		// array as the exception instead of a placeholder value.
		if (isTraceEnabled())
			log(LogService.LOG_DEBUG, MessageFormatter.arrayFormat(format, argArray));
	}

	@Override
	public void trace(final String msg, final Throwable t) {
		// No placeholder substitution is done for a plain message with an explicit throwable, so
		// any "{}" in msg is written literally.
		if (isTraceEnabled())
			this.logService.log(LogService.LOG_DEBUG, formatMsg(msg), t);
	}

	@Override
	public boolean isDebugEnabled() {
		return isLogLevelEnabled(LogService.LOG_DEBUG);
	}

	@Override
	public void debug(final String msg) {
		if (isDebugEnabled())
			this.logService.log(LogService.LOG_DEBUG, formatMsg(msg));
	}

	@Override
	public void debug(final String format, final Object arg) {
		if (isDebugEnabled())
			log(LogService.LOG_DEBUG, MessageFormatter.format(format, arg));
	}

	@Override
	public void debug(final String format, final Object arg1, final Object arg2) {
		if (isDebugEnabled())
			log(LogService.LOG_DEBUG, MessageFormatter.format(format, arg1, arg2));
	}

	@Override
	public void debug(final String format, final Object[] argArray) {
		if (isDebugEnabled())
			log(LogService.LOG_DEBUG, MessageFormatter.arrayFormat(format, argArray));
	}

	@Override
	public void debug(final String msg, final Throwable t) {
		if (isDebugEnabled())
			this.logService.log(LogService.LOG_DEBUG, formatMsg(msg), t);
	}

	@Override
	public boolean isInfoEnabled() {
		return isLogLevelEnabled(LogService.LOG_INFO);
	}

	@Override
	public void info(final String msg) {
		if (isInfoEnabled())
			this.logService.log(LogService.LOG_INFO, formatMsg(msg));
	}

	@Override
	public void info(final String format, final Object arg) {
		if (isInfoEnabled())
			log(LogService.LOG_INFO, MessageFormatter.format(format, arg));
	}

	@Override
	public void info(final String format, final Object arg1, final Object arg2) {
		if (isInfoEnabled())
			log(LogService.LOG_INFO, MessageFormatter.format(format, arg1, arg2));
	}

	@Override
	public void info(final String format, final Object[] argArray) {
		if (isInfoEnabled())
			log(LogService.LOG_INFO, MessageFormatter.arrayFormat(format, argArray));
	}

	@Override
	public void info(final String msg, final Throwable t) {
		if (isInfoEnabled())
			this.logService.log(LogService.LOG_INFO, formatMsg(msg), t);
	}

	@Override
	public boolean isWarnEnabled() {
		return isLogLevelEnabled(LogService.LOG_WARNING);
	}

	@Override
	public void warn(final String msg) {
		if (isWarnEnabled())
			this.logService.log(LogService.LOG_WARNING, formatMsg(msg));
	}

	@Override
	public void warn(final String format, final Object arg) {
		if (isWarnEnabled())
			log(LogService.LOG_WARNING, MessageFormatter.format(format, arg));
	}

	@Override
	public void warn(final String format, final Object[] argArray) {
		if (isWarnEnabled())
			log(LogService.LOG_WARNING, MessageFormatter.arrayFormat(format, argArray));
	}

	@Override
	public void warn(final String format, final Object arg1, final Object arg2) {
		if (isWarnEnabled())
			log(LogService.LOG_WARNING, MessageFormatter.format(format, arg1, arg2));
	}

	@Override
	public void warn(final String msg, final Throwable t) {
		if (isWarnEnabled())
			this.logService.log(LogService.LOG_WARNING, formatMsg(msg), t);
	}

	@Override
	public boolean isErrorEnabled() {
		// Error is level 1, the lowest number, so it is enabled for any threshold of 1 or more; a
		// threshold of 0 or below silences every level.
		return isLogLevelEnabled(LogService.LOG_ERROR);
	}

	@Override
	public void error(final String msg) {
		if (isErrorEnabled())
			this.logService.log(LogService.LOG_ERROR, formatMsg(msg));
	}

	@Override
	public void error(final String format, final Object arg) {
		if (isErrorEnabled())
			log(LogService.LOG_ERROR, MessageFormatter.format(format, arg));
	}

	@Override
	public void error(final String format, final Object arg1, final Object arg2) {
		if (isErrorEnabled())
			log(LogService.LOG_ERROR, MessageFormatter.format(format, arg1, arg2));
	}

	@Override
	public void error(final String format, final Object[] argArray) {
		if (isErrorEnabled())
			log(LogService.LOG_ERROR, MessageFormatter.arrayFormat(format, argArray));
	}

	@Override
	public void error(final String msg, final Throwable t) {
		if (isErrorEnabled())
			this.logService.log(LogService.LOG_ERROR, formatMsg(msg), t);
	}
}
