/*
 * Replaces a password of the form secret::<key> in a property map, in place, with the value the
 * secrets service returns for the provider's configuration PID and that key. Other passwords and
 * maps without a password are left unchanged.
 */
package org.evdevia.util.jdbc.provider;

import java.util.Map;
import java.util.function.BiFunction;

import org.osgi.service.blueprint.container.ServiceUnavailableException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class SecretsHelper {
	private static final Logger log = LoggerFactory.getLogger(SecretsHelper.class);

	public static void resolveSecretPassword(Map<String, String> props, BiFunction<String, String, String> secretsService) {
		// Check whether we need to replace the password from an OSGi secrets
		// service
		String passwd = props.get("password");
		if (passwd != null && passwd.startsWith("secret::")) {
			// 8 is the length of "secret::", so "secret::db" yields the key db.
			String key = passwd.substring(8);
			try {
				String secretPasswd = secretsService.apply(JdbcProvider.CONFIG_PID, key);
				log.info("Resolved password secret [{}] from OSGi secrets service.", key);
				props.put("password", secretPasswd);
			}
			catch (ServiceUnavailableException e) {
				log.warn("Cannot resolve password secret with no secrets service available.");
			}
		}
	}

}
