package org.evdevia.util.aop.i18n;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The messages of one resource bundle in one locale, formatted with MessageFormat.
 */
public class Messages {
    private static final Logger log = LoggerFactory.getLogger(Messages.class);

    private final ResourceBundle bundle;
    private final Locale locale;

    Messages(ResourceBundle bundle, Locale locale) {
        this.bundle = bundle;
        this.locale = locale;
    }

    /**
     * A missing key is logged and comes back as the key itself.
     */
    public String formatString(String key, Object... args) {
        final String pattern;
        try {
            pattern = bundle.getString(key);
        } catch (MissingResourceException e) {
            log.warn("No message for key [{}] in locale [{}].", key, locale);
            return key;
        }
        return new MessageFormat(pattern, locale).format(args);
    }
}
