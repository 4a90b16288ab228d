package org.evdevia.util.aop.i18n;

import java.util.Locale;
import java.util.ResourceBundle;

/**
 * Reads message bundles; a null locale means the default one.
 */
public final class MessagesFactory {
    private MessagesFactory() {
    }

    /**
     * The bundle named after clazz, read through its class loader.
     */
    public static Messages newMessages(Locale locale, Class<?> clazz) {
        return newMessages(locale, clazz.getClassLoader(), clazz.getName());
    }

    /**
     * The bundle at path (e.g. "org/example/messages") read through loader.
     */
    public static Messages newMessages(Locale locale, ClassLoader loader, String path) {
        final Locale l = locale == null ? Locale.getDefault() : locale;
        return new Messages(ResourceBundle.getBundle(path, l, loader), l);
    }
}
