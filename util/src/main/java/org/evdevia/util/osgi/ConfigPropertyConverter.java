/*
 * Unwraps ConfigProperty holders. canConvert accepts any holder that has a value, and a holder
 * without one only for non-primitive targets. convert passes the string value to the wrapped
 * Blueprint converter and turns a missing value into null, in line with canConvert.
 */
package org.evdevia.util.osgi;

import org.osgi.service.blueprint.container.Converter;
import org.osgi.service.blueprint.container.ReifiedType;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Blueprint converter turning {@link ConfigProperty} values into the requested target type.
 */
public class ConfigPropertyConverter implements Converter {
	private static final Logger log = LoggerFactory.getLogger(ConfigPropertyConverter.class);

	/**
	 * Does the actual conversion from string to target type; this class only adds the unwrapping
	 * and the null handling.
	 */
	private final Converter blueprintConverter;
	
	public ConfigPropertyConverter(Converter blueprintConverter) {
		this.blueprintConverter = blueprintConverter;
		if (log.isDebugEnabled())
			log.debug("ConfigPropertyConverter instantiated, blueprintConverter=[" + blueprintConverter + "].");
	}

	@Override
	public boolean canConvert(Object sourceObject, ReifiedType targetType) {
		if (sourceObject instanceof ConfigProperty) {
			final ConfigProperty cfp = (ConfigProperty) sourceObject;
			final boolean ret;
			// A missing value can only become null, which a primitive cannot hold; e.g. a null
			// value with target Integer gives true, and with target int gives false.
			if (cfp.getPropValue() == null)
				ret = !targetType.getRawClass().isPrimitive();
			else
				ret = true;
			if (log.isDebugEnabled()) {
				log.debug("Conversion request of configuration property [" + cfp.getPropName() + "] with value ["
						+ cfp.getPropValue() + "] of PID [" + cfp.getConfigurationPid() + "] to type [" + targetType
						+ "] returns [" + ret + "].");
			}
			return ret;
		}
		// Any source that is not a ConfigProperty is refused.
		return false;
	}

	@Override
	public Object convert(Object sourceObject, ReifiedType targetType) throws Exception {
		if (sourceObject instanceof ConfigProperty) {
			final ConfigProperty cfp = (ConfigProperty) sourceObject;
			if (log.isDebugEnabled()) {
				log.debug("Converting configuration property [" + cfp.getPropName() + "] with value ["
						+ cfp.getPropValue() + "] of PID [" + cfp.getConfigurationPid() + "] to type [" + targetType
						+ "].");
			}
			if (cfp.getPropValue() == null)
				return null;
			try {
				return blueprintConverter.convert(cfp.getPropValue(), targetType);
			} catch (Exception e) {
				throw new IllegalArgumentException(
						"Cannot convert configuration property [" + cfp.getPropName() + "] of PID ["
								+ cfp.getConfigurationPid() + "] to type [" + targetType + "]", e);
			}
		} else {
			// convert only handles sources that canConvert accepts; anything else is rejected with
			// an exception.
			throw new IllegalArgumentException(
					"Cannot convert an object which is not of type org.evdevia.util.osgi.ConfigProperty");
		}
	}

}
