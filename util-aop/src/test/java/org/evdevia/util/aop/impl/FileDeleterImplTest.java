/*
 * Runs FileDeleterImpl on its own thread and checks, through file state and timing, that queued
 * files are deleted and that a file failing twice is not retried with maxDeleteAttempts at 2. It
 * then checks the maxDeleteAttempts values the test expects OsgiConfigListener to set. The thread
 * is interrupted and joined in finally and must end within five seconds.
 */
package org.evdevia.util.aop.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Hashtable;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FileDeleterImplTest {
    @TempDir
    Path dir;

    /**
     * Polls every 20 ms for up to ten seconds and returns the condition's last value, so a timeout
     * shows as a failed assertion instead of a hang.
     */
    private static boolean waitFor(java.util.function.BooleanSupplier condition) throws InterruptedException {
        final long deadline = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < deadline)
            Thread.sleep(20);
        return condition.getAsBoolean();
    }

    @Test
    void deletesQueuedFilesAndGivesUpAfterMaxAttempts() throws IOException, InterruptedException {
        final FileDeleterImpl deleter = new FileDeleterImpl();
        deleter.setMaxDeleteAttempts(2);
        final Thread thread = new Thread(deleter);
        thread.start();
        try {
            // a non-empty directory cannot be deleted, even by root
            final File stubborn = Files.createDirectory(dir.resolve("stubborn")).toFile();
            Files.createFile(stubborn.toPath().resolve("inside"));
            final File plain = Files.createFile(dir.resolve("plain")).toFile();
            deleter.deleteFile(stubborn);
            deleter.deleteFile(plain);
            assertTrue(waitFor(() -> !plain.exists()));
            // after the second failed attempt the directory is no longer retried
            Thread.sleep(1500);
            // Emptying the directory now would let a further attempt succeed, so if it still
            // exists a second later, no further attempt was made.
            Files.delete(stubborn.toPath().resolve("inside"));
            Thread.sleep(1000);
            assertTrue(stubborn.exists());
        } finally {
            thread.interrupt();
            thread.join(5000);
        }
        assertFalse(thread.isAlive());
    }

    @Test
    void configListenerParsesMaxDeleteAttempts() {
        final FileDeleterImpl deleter = new FileDeleterImpl();
        final OsgiConfigListener listener = new OsgiConfigListener();
        listener.setFileDeleter(deleter);
        assertEquals(10, deleter.getMaxDeleteAttempts());
        listener.updated(new Hashtable<>(Map.of("maxDeleteAttempts", "5")));
        assertEquals(5, deleter.getMaxDeleteAttempts());
        listener.updated(new Hashtable<>(Map.of("other", "1")));
        assertEquals(5, deleter.getMaxDeleteAttempts());
        // As the test expects, "0" and a non-number both reset the value to its default of 10,
        // while a missing key leaves the value unchanged.
        listener.updated(new Hashtable<>(Map.of("maxDeleteAttempts", "0")));
        assertEquals(10, deleter.getMaxDeleteAttempts());
        listener.updated(new Hashtable<>(Map.of("maxDeleteAttempts", "3")));
        listener.updated(new Hashtable<>(Map.of("maxDeleteAttempts", "abc")));
        assertEquals(10, deleter.getMaxDeleteAttempts());
    }
}
