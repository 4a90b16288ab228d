package org.evdevia.util.slf4osgi;

import java.util.Map;
import java.util.TreeMap;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.service.log.LogService;
import org.osgi.util.tracker.ServiceTracker;

/**
 * Writes the messages of Slf4OSGiLogger instances to the framework's LogService, tracked as it
 * comes and goes; while there is none, messages are dropped. Levels, on the logger's scale (1
 * error to 5 trace, 0 or less silences), come from framework properties: LEVEL_PROPERTY is the
 * default (3, info), and LEVELS_PROPERTY lists levels for logger-name prefixes, e.g.
 * "org.example=4,org.example.db=5", the longest matching prefix winning.
 */
public class Slf4OSGiLogService {
	public static final String LEVEL_PROPERTY = "org.evdevia.util.slf4osgi.level";
	public static final String LEVELS_PROPERTY = "org.evdevia.util.slf4osgi.levels";

	private final Bundle bundle;
	private ServiceTracker<LogService, LogService> tracker;
	private int defaultLevel = LogService.LOG_INFO;
	private final TreeMap<String, Integer> prefixLevels = new TreeMap<>();

	/**
	 * @param bundle
	 *            the bundle whose context tracks the LogService once it is active
	 */
	public Slf4OSGiLogService(Bundle bundle) {
		this.bundle = bundle;
	}

	/**
	 * Opens the tracker and reads the levels once the bundle has a context; null until then.
	 */
	private synchronized ServiceTracker<LogService, LogService> getTracker() {
		if (tracker == null) {
			final BundleContext context = bundle.getBundleContext();
			if (context == null)
				return null;
			// A value that does not parse is skipped, said once, and the default kept.
			final String level = context.getProperty(LEVEL_PROPERTY);
			if (level != null)
				try {
					defaultLevel = Integer.parseInt(level.trim());
				} catch (NumberFormatException e) {
					skipped(LEVEL_PROPERTY, level);
				}
			final String levels = context.getProperty(LEVELS_PROPERTY);
			if (levels != null)
				for (String entry : levels.split(",")) {
					final String[] kv = entry.split("=", 2);
					try {
						prefixLevels.put(kv[0].trim(), Integer.valueOf(kv[1].trim()));
					} catch (NumberFormatException | ArrayIndexOutOfBoundsException e) {
						skipped(LEVELS_PROPERTY, entry.trim());
					}
				}
			tracker = new ServiceTracker<>(context, LogService.class, null);
			tracker.open();
		}
		return tracker;
	}

	/** Said on standard error, as SLF4J says its own problems: there is no logger yet. */
	private static void skipped(String property, String value) {
		System.err.println("Slf4OSGi: skipping [" + value + "] of [" + property + "], which is not a level");
	}

	public int getLogLevel(String loggerName) {
		if (getTracker() == null)
			return 0;
		synchronized (this) {
			for (Map.Entry<String, Integer> e = prefixLevels.floorEntry(loggerName); e != null; e = prefixLevels
					.lowerEntry(e.getKey()))
				if (loggerName.startsWith(e.getKey()))
					return e.getValue();
			return defaultLevel;
		}
	}

	public void log(int level, String message) {
		log(level, message, null);
	}

	public void log(int level, String message, Throwable t) {
		final ServiceTracker<LogService, LogService> tr = getTracker();
		final LogService logService = tr == null ? null : tr.getService();
		if (logService != null)
			logService.log(level, message, t);
	}
}
