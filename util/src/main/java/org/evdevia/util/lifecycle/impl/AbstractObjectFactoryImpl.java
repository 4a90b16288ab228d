/*
 * Builds objects per key through a subclass hook and links each one back to the factory that made
 * it. A null key gives null without calling the hook; any other key goes through
 * internalCreateNew, which calls createNew and sets this factory on the result.
 */
package org.evdevia.util.lifecycle.impl;

import org.evdevia.util.lifecycle.ObjectCreatable;
import org.evdevia.util.lifecycle.ObjectFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractObjectFactoryImpl<T> implements ObjectFactory<T> {
	private static final Logger log = LoggerFactory.getLogger(AbstractObjectFactoryImpl.class);

	protected AbstractObjectFactoryImpl() {
	}

	/**
	 * Subclass hook that may return null; internalCreateNew then logs an error and hands the null
	 * on to the caller.
	 */
	protected abstract ObjectCreatable<T> createNew(final T key);

	protected ObjectCreatable<T> internalCreateNew(final T key) {
		final ObjectCreatable<T> obj = createNew(key);
		if (obj != null) {
			obj.setObjectFactory(this);
			if (log.isDebugEnabled())
				log.debug("Class=[" + getClass().getSimpleName() + "]: internalCreateNew key=[" + key + "], ["
						+ (obj == null ? "null" : obj.toString()) + "].");
		} else {
			log.error("Class=[" + getClass().getSimpleName() + "]: internalCreateNew key=[" + key + "] failed.");
		}
		return obj;
	}

	@Override
	public ObjectCreatable<T> get(final T key) {
		if (log.isDebugEnabled())
			log.debug("Class=[" + getClass().getSimpleName() + "]: get key=[" + key + "].");
		if (key == null)
			return null;
		return internalCreateNew(key);
	}
}
