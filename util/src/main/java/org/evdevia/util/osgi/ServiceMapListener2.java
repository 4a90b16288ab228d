/*
 * Like ServiceMapListener, but each callback also receives a snapshot map of the service's
 * properties.
 */
package org.evdevia.util.osgi;

import java.util.Map;

public interface ServiceMapListener2 {
	public void serviceBound(String key, Object service, Map<String, Object> properties);
	public void serviceUnbound(String key, Object service, Map<String, Object> properties);
}
