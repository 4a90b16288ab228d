/*
 * Keeps one entry, in arrival order, for each service a ServiceMap reports as bound or unbound,
 * and get returns them joined by ';' so a test can compare the whole history as one string. Every
 * method is synchronized on the instance, so callbacks and reads from different threads see the
 * list consistently.
 */
package org.evdevia.util.osgi.it.bundle;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import org.evdevia.util.osgi.ServiceMapListener;

/**
 * Records what a ServiceMap tells it, as "bound KEY VALUE" and "unbound KEY VALUE".
 */
public class RecordingListener implements ServiceMapListener, Supplier<String> {
	private final List<String> events = new ArrayList<>();

	@Override
	public synchronized void serviceBound(String key, Object service) {
		// Each service must be a Supplier, because its get() text stands for it in the entry; any
		// other type fails here with ClassCastException.
		events.add("bound " + key + " " + ((Supplier<?>) service).get());
	}

	@Override
	public synchronized void serviceUnbound(String key, Object service) {
		events.add("unbound " + key + " " + ((Supplier<?>) service).get());
	}

	@Override
	public synchronized String get() {
		return String.join(";", events);
	}
}
