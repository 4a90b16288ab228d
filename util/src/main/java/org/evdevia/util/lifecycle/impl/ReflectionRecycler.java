/*
 * A recycler keyed by strings, whose new objects come from classes registered with registerClass;
 * createNew looks up the key's class and calls its no-argument constructor. Reflection failures
 * are logged and yield null, which the inherited creation path then logs as a failed creation.
 */
package org.evdevia.util.lifecycle.impl;

import java.util.Hashtable;

import org.evdevia.util.lifecycle.ObjectCreatable;
import org.evdevia.util.lifecycle.Recycler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ReflectionRecycler extends AbstractRecyclerImpl<String> implements Recycler<String> {
	private static final Logger log = LoggerFactory.getLogger(ReflectionRecycler.class);

	private Hashtable<String,Class<? extends ObjectCreatable<String>>> registeredClasses = new Hashtable<String,Class<? extends ObjectCreatable<String>>>();

	public ReflectionRecycler() {
	}

	@Override
	@SuppressWarnings("unchecked")
	protected ObjectCreatable<String> createNew(String key) {
		try {
			final Class<?> clazz = registeredClasses.get(key);
			// An unregistered key throws rather than returning null, so the exception reaches the
			// caller of get.
			if (clazz == null) {
				throw new RuntimeException("No class registered for key=[" + key + "].");
			}
			return (ObjectCreatable<String>) clazz.newInstance();
		} catch (InstantiationException e) {
			log.error("InstantiationException for class [" + key + "]", e);
		} catch (IllegalAccessException e) {
			log.error("IllegalAccessException for class [" + key + "]", e);
		}
		return null;
	}

	public void registerClass(String key, Class<? extends ObjectCreatable<String>> clazz) {
		registeredClasses.put(key, clazz);
	}
}
