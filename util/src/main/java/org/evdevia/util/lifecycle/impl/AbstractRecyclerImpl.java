/*
 * Keeps a queue per key of weakly held objects handed back through pushBack, and get serves from
 * that queue before building anything new. The map's lock guards every queue, so polling in get
 * and appending in pushBack do not interleave. Entries whose object was already collected are
 * dropped while polling. When the key has no queue or its queue runs dry, get falls back to
 * internalCreateNew, which also sets the key on Recyclable results.
 */
package org.evdevia.util.lifecycle.impl;

import java.lang.ref.WeakReference;
import java.util.Hashtable;
import java.util.LinkedList;

import org.evdevia.util.lifecycle.ObjectCreatable;
import org.evdevia.util.lifecycle.Recyclable;
import org.evdevia.util.lifecycle.Recycler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractRecyclerImpl<T> extends AbstractObjectFactoryImpl<T> implements Recycler<T> {
	private static final Logger log = LoggerFactory.getLogger(AbstractRecyclerImpl.class);

	/**
	 * Maps each key to a FIFO of weak references, so the garbage collector may reclaim a
	 * pushed-back object that nothing else holds and a later get then builds a new one.
	 */
	private transient Hashtable<T, LinkedList<WeakReference<ObjectCreatable<T>>>> caches;

	protected AbstractRecyclerImpl() {
		caches = new Hashtable<T, LinkedList<WeakReference<ObjectCreatable<T>>>>();
	}

	@Override
	public ObjectCreatable<T> get(final T key) {
		if (key == null)
			return null;
		final LinkedList<WeakReference<ObjectCreatable<T>>> cache = getCache(key);
		if (cache == null)
			return internalCreateNew(key);
		else {
			ObjectCreatable<T> recyclable;
			// Polls until a live object turns up or the queue is empty; e.g. a queue of [cleared,
			// live] discards the first reference and returns the second.
			while (true) {
				final WeakReference<ObjectCreatable<T>> wr;
				synchronized (caches) {
					wr = cache.poll();
				}
				if (wr == null)
					return internalCreateNew(key);
				recyclable = wr.get();
				if (recyclable != null)
					break;
			}
			if (log.isDebugEnabled())
				log.debug("recycled: Class=[" + getClass().getSimpleName() + "], key=[" + key + "], ["
						+ recyclable.toString() + "].");
			return recyclable;
		}
	}

	private LinkedList<WeakReference<ObjectCreatable<T>>> getCache(final T key) {
		return caches.get(key);
	}

	private void addCache(final T key, final LinkedList<WeakReference<ObjectCreatable<T>>> cache) {
		caches.put(key, cache);
	}

	@Override
	public void pushBack(final T key, final ObjectCreatable<T> obj) {
		if (!isCachable(key, obj))
			return;
		if (log.isDebugEnabled())
			log.debug("Class=[" + getClass().getSimpleName() + "]: pushBack key=[" + key + "], [" + obj.toString()
					+ "].");
		// The check, the insert and the queue itself are guarded by the map, so two threads pushing
		// back the first object for a key share one queue.
		synchronized (caches) {
			LinkedList<WeakReference<ObjectCreatable<T>>> cache = getCache(key);
			if (cache == null) {
				cache = new LinkedList<WeakReference<ObjectCreatable<T>>>();
				addCache(key, cache);
			}
			cache.add(new WeakReference<ObjectCreatable<T>>(obj));
		}
	}

	/**
	 * Subclasses can override this to refuse objects; by default only a null key or null object is
	 * refused, and a refused object is simply not queued.
	 */
	protected boolean isCachable(final T key, final ObjectCreatable<T> obj) {
		if (obj == null || key == null)
			return false;
		return true;
	}

	@Override
	protected ObjectCreatable<T> internalCreateNew(final T key) {
		final ObjectCreatable<T> obj = super.internalCreateNew(key);
		if (obj instanceof Recyclable) {
			((Recyclable<T>) obj).setKey(key);
		}
		return obj;
	}
}
