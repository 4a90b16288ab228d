/*
 * Keeps a live map from the value of one service property to the OSGi services of one interface.
 * The map is fed by a ServiceListener that initialize registers, and is seeded with the services
 * already present. Each entry pairs a ServiceReference with a lazily fetched service object.
 * Events rebuild the map, a reverse map and a priority-ordered key list under this instance's
 * monitor, while service objects are obtained and released under each pair's own lock, outside
 * that monitor. Callers look services up by key, optionally waiting, or through a dynamic proxy;
 * optional listeners hear each bind and unbind. The setters must run before initialize, and
 * destroy removes the listener and releases each fetched object.
 */
package org.evdevia.util.osgi;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.evdevia.util.lang.ComparablePair;
import org.evdevia.util.lang.Pair;
import org.osgi.framework.Bundle;
import org.osgi.framework.ServiceEvent;
import org.osgi.framework.ServiceListener;
import org.osgi.framework.ServiceReference;
import org.osgi.service.blueprint.container.ServiceUnavailableException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ServiceMap implements ServiceListener {
	private static final Logger log = LoggerFactory
			.getLogger(ServiceMap.class);

	/**
	 * Its context registers the listener, gets and ungets services, and is the class space for the
	 * assignability check and the proxy's interface class.
	 */
	private Bundle bundle;
	/**
	 * Optional LDAP fragment that is ANDed with the objectClass filter, and also passed to
	 * ServiceUnavailableException.
	 */
	private String filter;
	/**
	 * The toString of this property's value is the map key; services lacking the property are
	 * never entered.
	 */
	private String keyProperty;
	/**
	 * Optional; when null, the key list keeps the HashMap's iteration order.
	 */
	private String priorityProperty;
	private String serviceInterface;
	/**
	 * Milliseconds that each proxy call waits for its key to appear; zero or less means no
	 * waiting.
	 */
	private long proxyTimeout = 3000L;

	/**
	 * Both listeners are optional and are called outside the instance monitor; their exceptions
	 * are only logged.
	 */
	private ServiceMapListener listener;
	private ServiceMapListener2 listener2;

	/**
	 * Pairs of ServiceReferences and their service objects by key. Guarded by
	 * the monitor of this instance; each pair is locked while its service
	 * object is obtained or released. A <code>null</code> value means the map
	 * is not initialized or already destroyed.
	 */
	private Map<String, Pair<ServiceReference, Object>> registeredServices;

	/**
	 * Mapping from ServiceReferences back to keys in
	 * {@link #registeredServices}. It is used to identify the service
	 * referenced when a ServiceReference is unregistered. Guarded by the
	 * monitor of this instance.
	 */
	private Map<ServiceReference, String> registeredServicesReverse;

	/**
	 * Priority ordered service keys. 
	 */
	private List<String> serviceKeys;

	/**
	 * Must be called while holding the lock on this instance and updates the serviceKeys field.
	 */
	private void updateServiceKeys() {
		// A fresh list is built each time rather than mutating the old one, so views already
		// returned by getServiceKeys keep their old contents.
		Set<String> keys = registeredServices.keySet();
		serviceKeys = new ArrayList<String>(keys.size());
		if (priorityProperty == null)
			serviceKeys.addAll(keys);
		else {
			List<ComparablePair<Integer, String>> prioritiesWithKeys = 
					new ArrayList<ComparablePair<Integer,String>>(keys.size());
			for (String key: keys) {
				// Missing or non-integer values give a null priority, but the key is still sorted
				// in; a value of " 5 " is trimmed and parses to 5.
				Object prioString = registeredServices.get(key).getFirst().getProperty(priorityProperty);
				Integer prio = null;
				if (prioString != null) {
					try {
						prio = Integer.valueOf(prioString.toString().trim());
					} catch (NumberFormatException e) {
						log.warn("Priority string [{}] of service with interface "
								+ "[{}] and key [{}] is not an integer, priority will be ignored.",
								prioString, serviceInterface, key);
					}
				}
				prioritiesWithKeys.add(new ComparablePair<Integer, String>(prio, key));
			
			}
			Collections.sort(prioritiesWithKeys);
			if (log.isDebugEnabled())
				log.debug("Sorted service keys with priority are [{}].", prioritiesWithKeys);
			// Only the keys are kept, in sorted order.
			for (ComparablePair<Integer, String> priorityWithKey: prioritiesWithKeys)
				serviceKeys.add(priorityWithKey.getSecond());
		}
		if (log.isDebugEnabled())
			log.debug("Final list of service keys for interface [{}] is [{}].",
					serviceInterface, serviceKeys);
	}
	
	/**
	 * The maps are created before the listener is added, so an event arriving at once finds them
	 * ready.
	 */
	public void initialize() throws Exception {
		synchronized (this) {
			registeredServices = new HashMap<String, Pair<ServiceReference, Object>>();
			registeredServicesReverse = new HashMap<ServiceReference, String>();
			serviceKeys = Collections.emptyList();
		}

		// For example, interface a.B with filter (x=1) gives (&(objectClass=a.B)(x=1)).
		String finalFilter;
		if (filter == null)
			finalFilter = "(objectClass=" + serviceInterface + ")";
		else
			finalFilter = "(&(objectClass=" + serviceInterface + ")" + filter
					+ ")";

		if (log.isDebugEnabled()) {
			log.debug("Registering instance with filter [{}] for key property [{}].",
					finalFilter, keyProperty);
		}

		// Listening starts before the existing references are queried, so no registration falls
		// between the two. A service seen both ways is put again under its key, replacing and
		// releasing the earlier pair.
		bundle.getBundleContext().addServiceListener(this, finalFilter);

		// The framework returns null rather than an empty array when nothing matches.
		ServiceReference[] initialReferences = bundle
				.getBundleContext().getServiceReferences(serviceInterface,
						finalFilter);
		if (initialReferences == null) {
			if (log.isDebugEnabled())
				log.debug("No initial service references for interface [{}].", serviceInterface);
		} else {
			if (log.isDebugEnabled())
				log.debug("Registering [{}] initial service references for interface [{}].",
						initialReferences.length, serviceInterface);

			for (ServiceReference ref : initialReferences) {
				registerNewService(ref);
			}

		}
	}

	public void destroy() {
		// Completely switch off first ...
		bundle.getBundleContext().removeServiceListener(this);

		Map<String, Pair<ServiceReference, Object>> servicesToUnget = null;

		// The maps are detached under the lock and released outside it, so listener callbacks do
		// not run while this monitor is held. A second destroy finds nothing and only logs.
		synchronized (this) {
			registeredServicesReverse = null;
			if (registeredServices != null) {
				servicesToUnget = registeredServices;
				registeredServices = null;
				serviceKeys = null;
			}
		}

		if (servicesToUnget == null) {
			if (log.isDebugEnabled())
				log.debug("No remaining service references for interface [{}].",
						serviceInterface);
		} else {
			if (log.isDebugEnabled())
				log.debug("Deregistering [{}] remaining service references for interface [{}].",
						servicesToUnget.size(), serviceInterface);

			for (Map.Entry<String, Pair<ServiceReference, Object>> e : servicesToUnget
					.entrySet()) {
				ungetService(e.getKey(), e.getValue());
			}
		}
	}

	/**
	 * Copies every property into a new map for listener2.
	 */
	private static final Map<String, Object> makeServicePropertiesMap(ServiceReference<?> ref) {
		Map<String, Object> ret = new HashMap<String, Object>();
		for (String key: ref.getPropertyKeys())
			ret.put(key, ref.getProperty(key));
		return ret;
	}
	
	/**
	 * Throwable is caught so a failing listener cannot abort a registration, move or release.
	 */
	private void callListenerBound(String key, Object service) {
		try {
			if (log.isDebugEnabled())
				log.debug("Informing listener about binding service of interface [{}] to key [{}].",
						serviceInterface, key);
			listener.serviceBound(key, service);
		} catch (Throwable e) {
			log.warn("Caught exception while informing listener about binding service of interface ["
								+ serviceInterface + "] to key [" + key + "]",
								e);
		}		
	}
	
	private void callListener2Bound(String key, Object service, ServiceReference<?> ref) {
		try {
			if (log.isDebugEnabled())
				log.debug("Informing listener2 about binding service of interface [{}] to key [{}].",
						serviceInterface, key);
			listener2.serviceBound(key, service, makeServicePropertiesMap(ref));
		} catch (Throwable e) {
			log.warn("Caught exception while informing listener2 about binding service of interface ["
								+ serviceInterface + "] to key [" + key + "]",
								e);
		}		
	}
	
	private void callListenerUnbound(String key, Object service) {
		try {
			if (log.isDebugEnabled())
				log.debug("Informing listener about unbinding service of interface [] from key [{}].",
						serviceInterface, key);
			listener.serviceUnbound(key, service);
		} catch (Throwable e) {
			log.warn("Caught exception while informing listener about unbinding service of interface ["
								+ serviceInterface + "] from key [" + key + "]",
								e);
		}
	}
	
	private void callListener2Unbound(String key, Object service, ServiceReference<?> ref) {
		try {
			if (log.isDebugEnabled())
				log.debug("Informing listener2 about unbinding service of interface [] from key [{}].",
						serviceInterface, key);
			listener2.serviceUnbound(key, service, makeServicePropertiesMap(ref));
		} catch (Throwable e) {
			log.warn("Caught exception while informing listener2 about unbinding service of interface ["
								+ serviceInterface + "] from key [" + key + "]",
								e);
		}
	}
	
	/**
	 * Only a pair whose object was fetched is reported and released; a never-fetched pair is left
	 * alone. Listeners run before the object is released, so they still see a usable object.
	 */
	private void ungetService(String key, Pair<ServiceReference, Object> svc) {
		synchronized (svc) {
			if (svc.getSecond() != null) {
				if (log.isDebugEnabled())
					log.debug("Ungetting service for reference [{}].",
							svc.getFirst());

				if (listener != null)
					callListenerUnbound(key, svc.getSecond());

				if (listener2 != null)
					callListener2Unbound(key, svc.getSecond(), svc.getFirst());
				
				bundle.getBundleContext().ungetService(svc.getFirst());
				// A thread still holding the pair fetches anew instead of using the released object.
				svc.setSecond(null);
			}
		}
	}

	/**
	 * Fetching under the pair lock means concurrent callers obtain the object at most once per
	 * pair, and only the fetching thread fires the bound callbacks. A null result is stored as
	 * null, so the next call tries again.
	 */
	private Object getService(String key, Pair<ServiceReference, Object> svc) {
		boolean newServiceObject;
		synchronized (svc) {
			newServiceObject = svc.getSecond() == null;
			if (newServiceObject) {
				if (log.isDebugEnabled())
					log.debug("Getting service for reference [{}].",
							svc.getFirst());

				svc.setSecond(bundle.getBundleContext().getService(
						svc.getFirst()));
			}
		}

		if (newServiceObject) {
			if (listener != null)
				callListenerBound(key, svc.getSecond());

			if (listener2 != null)
				callListener2Bound(key, svc.getSecond(), svc.getFirst());
		}

		// This is re-read, so it can be null if another thread released the pair in the meantime.
		return svc.getSecond();
	}

	/**
	 * @param key key in the {@link #registeredServices} map, used in the
	 * 		error message and for informing listeners. 
	 * @param svc should come from {@link #registeredServices} map. If not null,
	 *        this method will update the value contents.
	 * @return the service instance.
	 * @throws ServiceUnavailableException if either svc is null or
	 *         retrieving the service gives back <code>null</code>.
	 */
	private Object getServiceOrThrow(String key, Pair<ServiceReference, Object> svc) {
		// A key with no entry and a fetch that yields null both end in
		// ServiceUnavailableException.
		Object ret;
		if (svc == null)
			ret = null;
		else
			ret = getService(key, svc);
		if (ret == null)
			throw new ServiceUnavailableException("No service of type ["
					+ serviceInterface + "] with [" + keyProperty + "=" + key + "] registered.",
					filter);

		return ret;
	}

	private void removeServiceReference(ServiceReference ref) {
		Pair<ServiceReference, Object> svc = null;
		String key;
		synchronized (this) {
			// An unknown reference yields a null key and nothing is removed, but the key list is
			// still rebuilt.
			key = registeredServicesReverse.remove(ref);
			log.debug("Unregistering service [{}] from key [{}]", ref, key);
			if (key != null)
				svc = registeredServices
						.remove(key);
			updateServiceKeys();
		}

		if (svc != null)
			ungetService(key, svc);
	}

	/**
	 * When two services carry the same key, the later one replaces the earlier one. The earlier
	 * reference is dropped from the reverse map, so its later unregistration finds no key and does
	 * nothing.
	 */
	private void registerNewService(ServiceReference ref) {
		Object keyObject = ref.getProperty(keyProperty);
		if (keyObject != null) {
			String key = keyObject.toString();
			@SuppressWarnings("rawtypes")
			Pair<ServiceReference, Object> svc = new Pair<ServiceReference, Object>(
					ref, null);
			if (log.isDebugEnabled())
				log.debug("Registering new service [{}] under key [{}]", ref,
						key);
			Pair<ServiceReference, Object> oldSvc;
			synchronized (this) {
				oldSvc = registeredServices.put(key, svc);
				if (oldSvc != null)
					registeredServicesReverse.remove(oldSvc.getFirst());
				registeredServicesReverse.put(ref, key);
				updateServiceKeys();
				// This wakes threads waiting in getService(key, timeout).
				notifyAll();
			}
			if (oldSvc != null) {
				if (log.isDebugEnabled())
					log.debug("Unregistering replaced service [{}] previously registered under key [{}]",
							oldSvc.getFirst(), key);
				ungetService(key, oldSvc);
			}

			// With listeners, the service is fetched at once so they get a bound event; otherwise
			// fetching waits for the first lookup.
			if (listener != null || listener2 != null)
				getService(key, svc);
		}
	}

	@SuppressWarnings("unchecked")
	public void serviceChanged(ServiceEvent event) {
		ServiceReference ref = event.getServiceReference();
		// References that are not assignable to the interface as this bundle sees it are ignored.
		if (!ref.isAssignableTo(this.bundle, this.serviceInterface)) {
			log.warn("Registered service [{}] is not assignable to interface [{}] in this bundle.",
							ref, this.serviceInterface);
			return;
		}

		if (event.getType() == ServiceEvent.REGISTERED) {
			registerNewService(ref);
		} else if (event.getType() == ServiceEvent.MODIFIED) {
			Object keyObject = ref.getProperty(keyProperty);
			// A service that loses its key property is treated as removed.
			if (keyObject == null) {
				removeServiceReference(ref);
			} else {
				String oldKey, key = keyObject.toString();

				// Update service map
				Pair<ServiceReference, Object> svc, oldSvc;
				synchronized (this) {
					// A null previous key means the reference was not tracked, for example because
					// it only now gained the key property. Otherwise its pair moves to the new
					// key, keeping any fetched object. For a move from a to b, listeners get
					// unbound(a) and then bound(b) with the same object and no release. An
					// unchanged key a fires unbound(a) and then bound(a).
					oldKey = registeredServicesReverse.put(ref, key);
					
					if (oldKey == null) {
						if (log.isDebugEnabled())
							log.debug("Registering new service [{}] under key [{}]",
									ref, key);
						svc = new Pair<ServiceReference, Object>(ref, null);
					} else {
						if (log.isDebugEnabled())
							log.debug("Moving service [{}] from key [{}] to new key [{}]",
									ref, oldKey, key);
						svc = registeredServices.remove(oldKey);
					}
					
					// A different service already under the new key is displaced, and is released
					// below.
					oldSvc = registeredServices.put(key, svc);
					if (oldSvc != null)
						registeredServicesReverse.remove(oldSvc.getFirst());
					updateServiceKeys();
				}

				// If oldKey is not null and a listener is registered, inform it
				// about the unbind
				if (oldKey != null) {
					if (listener != null)
						callListenerUnbound(oldKey, svc.getSecond());

					if (listener2 != null)
						callListener2Unbound(oldKey, svc.getSecond(), svc.getFirst());
				}

				// This is a seperate service altogether!
				if (oldSvc != null) {
					if (log.isDebugEnabled())
						log.debug("Unregistering replaced service [{}] previously registered under key [{}]",
								oldSvc.getFirst(), key);

					ungetService(key, oldSvc);
				}

				// If a listener is registered, inform it about the bind event
				if (listener != null || listener2 != null) {
					if (oldKey != null) {
						if (listener != null)
							callListenerBound(key, svc.getSecond());

						if (listener2 != null)
							callListener2Bound(key, svc.getSecond(), svc.getFirst());
					} else {
						// A newly tracked pair is fetched here, and getService fires the bound
						// callbacks.
						getService(key, svc);
					}
				}
			}
		} else if (event.getType() == ServiceEvent.MODIFIED_ENDMATCH || event.getType() == ServiceEvent.UNREGISTERING) {
			// Modified-endmatch and unregistering: the current key mapping is
			// dropped by unbinding the service.
			removeServiceReference(ref);
		} else {
			log.warn("Unknown service event type [{}]", event.getType());
		}
	}

	/**
	 * Because the list is replaced rather than changed, the returned view stays a stable snapshot.
	 */
	public synchronized List<String> getServiceKeys() {
		return Collections.unmodifiableList(serviceKeys);
	}
	
	/**
	 * The lookup happens under the lock, and the fetch happens outside it.
	 */
	public Object getService(String key) {
		Pair<ServiceReference, Object> svc;

		synchronized (this) {
			svc = registeredServices.get(key);
		}

		return getServiceOrThrow(key, svc);
	}

	/**
	 * The loop re-checks after each wake-up, because notifyAll also fires for other keys and wait
	 * can return early. The remaining time is recomputed each round: with a timeout of 3000, a
	 * wake-up after 1000 for another key waits 2000 more. wait releases the monitor, so
	 * registrations can proceed meanwhile.
	 */
	public Object getService(String key, long timeout) throws InterruptedException {
		Pair<ServiceReference, Object> svc;
		synchronized (this) {
			if (timeout > 0) {
				long waitUntilMillis = System.currentTimeMillis() + timeout;
				svc = registeredServices.get(key);
				while (svc == null) {
					long now = System.currentTimeMillis();
					if (now >= waitUntilMillis)
						break;
					long tt = waitUntilMillis - now;
					log.info("Waiting [{}ms] for a service with interface [{}] and [{}={}] to appear...",
							tt, serviceInterface, keyProperty, key);
					this.wait(tt);
					svc = registeredServices.get(key);
					if (svc != null)
						log.info("Service with interface [{}] and [{}={}] has appearead within [{}ms].",
								serviceInterface, keyProperty, key, timeout);
				}
			} else {
				svc = registeredServices.get(key);
			}
		}

		return getServiceOrThrow(key, svc);
	}

	/**
	 * Each call resolves the key again, so the proxy follows replacements and waits up to
	 * proxyTimeout. Proxy also routes equals, hashCode and toString here, so they too go to the
	 * current target.
	 */
	private class KeyedProxyInvocationHandler implements InvocationHandler {
		private final String key;

		public KeyedProxyInvocationHandler(String key) {
			this.key = key;
		}

		@Override
		public Object invoke(Object proxy, Method method, Object[] args)
				throws Throwable {
			Object target = getService(key, proxyTimeout);
			try {
				return method.invoke(target, args);
			} catch (InvocationTargetException e) {
				// The target's own exception, as the interface declares it.
				throw e.getCause();
			}
		}
	}

	/**
	 * Creating the proxy does not require a service to be present; a missing service fails only
	 * when a method is called.
	 */
	public Object getServiceProxy(String key) throws ClassNotFoundException {
		Class iface = bundle.loadClass(serviceInterface);

		if (log.isDebugEnabled())
			log.debug("Generating dynamic proxy for interface [{}] and key [{}]",
					iface, key);

		return Proxy.newProxyInstance(iface.getClassLoader(),
				new Class[] { iface },
				new KeyedProxyInvocationHandler(key));
	}

	public Bundle getBundle() {
		return bundle;
	}

	/**
	 * Must set this one to be able to initialize the service
	 * @param bundle the bundle
	 */
	public void setBundle(Bundle bundle) {
		this.bundle = bundle;
	}

	public String getFilter() {
		return filter;
	}

	public void setFilter(String filter) {
		this.filter = filter;
	}

	public String getKeyProperty() {
		return keyProperty;
	}

	/** This one is obligatory **/
	public void setKeyProperty(String keyProperty) {
		this.keyProperty = keyProperty;
	}

	public String getPriorityProperty() {
		return priorityProperty;
	}

	public void setPriorityProperty(String priorityProperty) {
		this.priorityProperty = priorityProperty;
	}

	public String getServiceInterface() {
		return serviceInterface;
	}

	public void setServiceInterface(String serviceInterface) {
		this.serviceInterface = serviceInterface;
	}

	public long getProxyTimeout() {
		return proxyTimeout;
	}

	/**
	 * This is read on every proxy call, so a change also affects proxies that already exist.
	 */
	public void setProxyTimeout(long proxyTimeout) {
		this.proxyTimeout = proxyTimeout;
	}

	public ServiceMapListener getListener() {
		return listener;
	}

	public void setListener(ServiceMapListener listener) {
		this.listener = listener;
	}
	
	public ServiceMapListener2 getListener2() {
		return listener2;
	}

	/**
	 * Both listeners may be set, and each receives every bind and unbind.
	 */
	public void setListener2(ServiceMapListener2 listener2) {
		this.listener2 = listener2;
	}
}
