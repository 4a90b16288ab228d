/*
 * Reads the test bundle at PATH in English and German. It checks that MessageFormat groups 1200 by
 * each locale's rule, that a key found only in the base bundle still resolves through the German
 * one, and that a missing key comes back as itself.
 */
package org.evdevia.util.aop.i18n;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Locale;

import org.junit.jupiter.api.Test;

class MessagesTest {
    private static final String PATH = "org/evdevia/util/aop/i18n/test";

    @Test
    void formatsFromBundleInEachLocale() {
        final ClassLoader cl = getClass().getClassLoader();
        assertEquals("Hello Ann, you have 1,200 messages",
                MessagesFactory.newMessages(Locale.ENGLISH, cl, PATH).formatString("greeting", "Ann", 1200));
        final Messages de = MessagesFactory.newMessages(Locale.GERMAN, cl, PATH);
        assertEquals("Hallo Ann, Sie haben 1.200 Nachrichten", de.formatString("greeting", "Ann", 1200));
        assertEquals("Default", de.formatString("onlyDefault"));
        assertEquals("missingKey", de.formatString("missingKey"));
    }

}
