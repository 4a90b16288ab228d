/*
 * Checks that ThreadLocalManager bindings stack per key and stay on the thread that made them, and
 * that the login helpers read and write the fixed key strings. Each test unbinds everything it
 * binds, so no binding is left on the test thread for later tests.
 */
package org.evdevia.util.aop;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.security.Principal;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;

import org.junit.jupiter.api.Test;

class ThreadLocalManagerTest {
    @Test
    void bindingsStackPerKeyAndThread() throws Exception {
        ThreadLocalManager.bindResource("k", "outer");
        ThreadLocalManager.bindResource("k", "inner");
        ThreadLocalManager.bindResource("other", 1);
        assertEquals("inner", ThreadLocalManager.getBoundResource("k"));
        // supplyAsync runs on a pool thread, which has its own empty map, so that thread sees
        // nothing under k.
        assertNull(CompletableFuture.supplyAsync(() -> ThreadLocalManager.getBoundResource("k")).get());
        assertEquals("inner", ThreadLocalManager.unbindResource("k"));
        assertEquals("outer", ThreadLocalManager.getBoundResource("k"));
        assertEquals("outer", ThreadLocalManager.unbindResource("k"));
        assertNull(ThreadLocalManager.getBoundResource("k"));
        // Unbinding with nothing left under a key returns null instead of failing.
        assertNull(ThreadLocalManager.unbindResource("k"));
        // Removing the last binding empties the thread's map, which is then dropped.
        assertEquals(1, ThreadLocalManager.unbindResource("other"));
    }

    @Test
    void loginBindingsUseTheLoginKeys() {
        final Principal p = () -> "alice";
        ThreadLocalManager.bindLoginPrincipal(p);
        assertEquals(p, ThreadLocalManager.getBoundResource("org.evdevia.login::Principal"));
        assertEquals(p, ThreadLocalManager.unbindLoginPrincipal());
        assertNull(ThreadLocalManager.getLoginLocale());
        ThreadLocalManager.bindResource("org.evdevia.login::Locale", Locale.GERMAN);
        assertEquals(Locale.GERMAN, ThreadLocalManager.getLoginLocale());
        ThreadLocalManager.unbindResource("org.evdevia.login::Locale");
        assertNull(ThreadLocalManager.getFallbackLocale());
        ThreadLocalManager.bindResource(ThreadLocalManager.FALLBACK_LOCALE_KEY, Locale.FRENCH);
        assertEquals(Locale.FRENCH, ThreadLocalManager.getFallbackLocale());
        ThreadLocalManager.unbindResource(ThreadLocalManager.FALLBACK_LOCALE_KEY);
    }
}
