package org.evdevia.util.http;

import java.util.Locale;

/**
 * Locales as xs:language tags such as "de-CH".
 */
public abstract class LocaleHelper
{
	public static Locale localeFromXsLanguage(String xsLanguage)
	{
		return Locale.forLanguageTag(xsLanguage.replace('_', '-'));
	}

	public static String toXsLanguage(Locale locale)
	{
		return locale.toLanguageTag();
	}
}
