package org.evdevia.util.aop;

import java.security.Principal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Per-thread resources by key. Bindings under one key stack: unbindResource removes the latest
 * binding and getBoundResource sees it, so nested binders unbind in reverse order.
 */
public final class ThreadLocalManager {
    public static final String LOGIN_PRINCIPAL_KEY = "org.evdevia.login::Principal";
    public static final String LOGIN_LOCALE_KEY = "org.evdevia.login::Locale";
    /** The locale that readers of untranslated texts fall back to; nothing is bound by default. */
    public static final String FALLBACK_LOCALE_KEY = "org.evdevia.util.aop::FallbackLocale";

    private static final ThreadLocal<Map<String, List<Object>>> RESOURCES = new ThreadLocal<>();

    private ThreadLocalManager() {
    }

    public static void bindResource(String key, Object resource) {
        Map<String, List<Object>> resources = RESOURCES.get();
        if (resources == null) {
            resources = new HashMap<>();
            RESOURCES.set(resources);
        }
        resources.computeIfAbsent(key, k -> new ArrayList<>()).add(resource);
    }

    /**
     * Removes the latest binding under key and returns it; null when nothing is bound. The
     * thread's map is dropped once it is empty.
     */
    public static Object unbindResource(String key) {
        final Map<String, List<Object>> resources = RESOURCES.get();
        final List<Object> stack = resources == null ? null : resources.get(key);
        if (stack == null)
            return null;
        final Object resource = stack.remove(stack.size() - 1);
        if (stack.isEmpty()) {
            resources.remove(key);
            if (resources.isEmpty())
                RESOURCES.remove();
        }
        return resource;
    }

    public static Object getBoundResource(String key) {
        final Map<String, List<Object>> resources = RESOURCES.get();
        final List<Object> stack = resources == null ? null : resources.get(key);
        return stack == null ? null : stack.get(stack.size() - 1);
    }

    public static void bindLoginPrincipal(Principal principal) {
        bindResource(LOGIN_PRINCIPAL_KEY, principal);
    }

    public static Principal unbindLoginPrincipal() {
        return (Principal) unbindResource(LOGIN_PRINCIPAL_KEY);
    }

    public static Locale getLoginLocale() {
        return (Locale) getBoundResource(LOGIN_LOCALE_KEY);
    }

    public static Locale getFallbackLocale() {
        return (Locale) getBoundResource(FALLBACK_LOCALE_KEY);
    }
}
