/*
 * Callback that a ServiceMap calls as each service is bound to or unbound from a key.
 */
package org.evdevia.util.osgi;

public interface ServiceMapListener {
	public void serviceBound(String key, Object service);
	public void serviceUnbound(String key, Object service);
}
