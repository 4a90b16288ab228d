/*
 * Holds one text per language code in a LinkedHashMap, so getLanguages and toString follow the
 * order in which each language was first set. Setting a language again replaces its text without
 * moving it. getTranslation returns null for an unset language, while containsLanguage tells an
 * unset language from one set to null.
 */
package org.evdevia.util.aop.i18n;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * A text in several languages, keyed by language code, in the order they were set.
 */
public class I18nString implements Serializable {
    private static final long serialVersionUID = 6395302475591843713L;

    private final Map<String, String> translations = new LinkedHashMap<>();

    public void setTranslation(String language, String translation) {
        translations.put(language, translation);
    }

    public String getTranslation(String language) {
        return translations.get(language);
    }

    public boolean containsLanguage(String language) {
        return translations.containsKey(language);
    }

    public Set<String> getLanguages() {
        // Returns a live view of the map's keys, not a copy.
        return translations.keySet();
    }

    @Override
    public String toString() {
        return translations.toString();
    }
}
