/*
 * Supplies the localized message bundle for this package, created by MessagesFactory for the given
 * locale and keyed to this class.
 */
package org.evdevia.util.jdbc.provider;

import java.util.Locale;

import org.evdevia.util.aop.i18n.Messages;
import org.evdevia.util.aop.i18n.MessagesFactory;

public abstract class JdbcProviderMessages {

	public static Messages getMessage(Locale locale) {
		return MessagesFactory.newMessages(locale, JdbcProviderMessages.class);
	}

	public JdbcProviderMessages() {
		super();
	}

}
