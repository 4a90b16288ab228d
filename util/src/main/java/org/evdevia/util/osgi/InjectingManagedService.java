/*
 * Applies configuration updates to a plain bean. Each propertyMap entry pairs a configuration key
 * with a bean property name. The property is found by reflection through POJOFieldAccessor, and
 * its type becomes the ReifiedType that the Blueprint converter targets before the value is
 * written. target, propertyMap and blueprintConverter must be set before updated runs. The first
 * property that fails aborts the update with a ConfigurationException, and properties already
 * written keep their new values.
 */
package org.evdevia.util.osgi;

import java.util.Dictionary;
import java.util.Map;

import org.evdevia.util.reflect.POJOFieldAccessor;
import org.osgi.service.blueprint.container.Converter;
import org.osgi.service.blueprint.container.ReifiedType;
import org.osgi.service.cm.ConfigurationException;
import org.osgi.service.cm.ManagedService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class InjectingManagedService implements ManagedService {
	private static final Logger log = LoggerFactory.getLogger(InjectingManagedService.class);

	private Object target;
	/**
	 * Maps configuration key to bean property name; e.g. an entry db.url to url reads db.url from
	 * the dictionary and writes property url.
	 */
	private Map<String,String> propertyMap;
	private Converter blueprintConverter;

	@Override
	@SuppressWarnings("unchecked")
	public void updated(Dictionary properties) throws ConfigurationException {
		// Under the ManagedService contract a null dictionary means no configuration exists for
		// the PID, so the bean is left untouched.
		if (properties == null) {
			log.warn("Properties are null for bean of type [" + target.getClass() + "], skipping.");
			return;
		}
		for (final Map.Entry<String,String> e : propertyMap.entrySet()) {
			try {
				// A new accessor is built for each property on every update, so nothing about the
				// bean class is kept between calls.
				final POJOFieldAccessor fa = new POJOFieldAccessor(target.getClass(), e.getValue());
				final ReifiedType rt = new ReifiedType(fa.getType());
				final Object pv = properties.get(e.getKey());
				final Object v;
				// An absent configuration value sets the bean property to null rather than
				// skipping it; a primitive property, which cannot hold null, keeps its value.
				if (pv == null) {
					if (fa.getType().isPrimitive())
						continue;
					v = null;
				} else {
					// Dictionary values can be of any type, so convertibility to the property's
					// declared type is checked first, and a refusal is reported with both property
					// names and the bean type.
					if (!blueprintConverter.canConvert(pv, rt)) {
						throw new ConfigurationException(e.getKey(), "Cannot convert value [" + pv + "] to type ["
								+ fa.getType() + "] of property [" + e.getValue() + "] of bean type ["
								+ target.getClass() + "].");
					}
					v = blueprintConverter.convert(pv, rt);
				}
				log.info("Setting property [" + e.getValue() + "] to value [" + v + "] on bean of type ["
						+ target.getClass() + "].");
				fa.setValueOn(target, v);
			} catch (SecurityException e1) {
				throw new ConfigurationException(e.getKey(), "Access denied to set property [" + e.getValue()
						+ "] on bean of type [" + target.getClass() + "].");
			} catch (NoSuchMethodException e1) {
				throw new ConfigurationException(e.getKey(), "No getter for property [" + e.getValue()
						+ "] on bean of type [" + target.getClass() + "].");
			} catch (Exception e1) {
				throw new ConfigurationException(e.getKey(), "Exception setting property [" + e.getValue()
						+ "] on bean of type [" + target.getClass() + "]", e1);
			}
		}
	}

	public Object getTarget() {
		return target;
	}

	public void setTarget(Object target) {
		this.target = target;
	}

	public Map<String,String> getPropertyMap() {
		return propertyMap;
	}

	public void setPropertyMap(Map<String,String> propertyMap) {
		this.propertyMap = propertyMap;
	}

	public Converter getBlueprintConverter() {
		return blueprintConverter;
	}

	public void setBlueprintConverter(Converter blueprintConverter) {
		this.blueprintConverter = blueprintConverter;
	}

}
