/*
 * Deletes queued files on whichever thread runs run(), which loops until that thread is
 * interrupted. Each file becomes an Entry in a DelayQueue, and take blocks until the earliest
 * entry is due. A new file is therefore tried at once, and a failed one waits RETRY_DELAY_MILLIS
 * before its next try. A file that no longer exists counts as done.
 */
package org.evdevia.util.aop.impl;

import java.io.File;
import java.util.concurrent.DelayQueue;
import java.util.concurrent.Delayed;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Deletes the files queued with deleteFile on its own thread, until that thread is interrupted. A
 * failed deletion is retried after RETRY_DELAY_MILLIS, up to maxDeleteAttempts attempts in all.
 */
public class FileDeleterImpl implements Runnable {
    private static final Logger log = LoggerFactory.getLogger(FileDeleterImpl.class);

    private static final long RETRY_DELAY_MILLIS = 500;

    private volatile int maxDeleteAttempts = 10;
    private final DelayQueue<Entry> queue = new DelayQueue<>();

    /**
     * Holds the number of failed attempts so far and a due time in System.nanoTime units, so
     * changes to the wall clock do not shift it.
     */
    private static final class Entry implements Delayed {
        final File file;
        final int attempts;
        final long due;

        Entry(File file, int attempts, long delayMillis) {
            this.file = file;
            this.attempts = attempts;
            this.due = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(delayMillis);
        }

        @Override
        public long getDelay(TimeUnit unit) {
            return unit.convert(due - System.nanoTime(), TimeUnit.NANOSECONDS);
        }

        @Override
        public int compareTo(Delayed o) {
            return Long.compare(getDelay(TimeUnit.NANOSECONDS), o.getDelay(TimeUnit.NANOSECONDS));
        }
    }

    public void deleteFile(File file) {
        queue.add(new Entry(file, 0, 0));
    }

    @Override
    public void run() {
        try {
            while (!Thread.currentThread().isInterrupted()) {
                final Entry entry = queue.take();
                if (!entry.file.exists() || entry.file.delete())
                    continue;
                // With maxDeleteAttempts at 2, the first failure makes attempts 1 and schedules a
                // retry 500 ms later; the second failure makes it 2, and the file is dropped with
                // a warning.
                final int attempts = entry.attempts + 1;
                if (attempts >= maxDeleteAttempts)
                    log.warn("Giving up deleting file [{}] after [{}] attempts.", entry.file, attempts);
                else
                    queue.add(new Entry(entry.file, attempts, RETRY_DELAY_MILLIS));
            }
        } catch (InterruptedException e) {
            // take cleared the interrupt flag when it threw, so it is set again here for the code
            // that runs run to see.
            Thread.currentThread().interrupt();
        }
        if (!queue.isEmpty())
            log.warn("File deleter stopped with [{}] files not deleted.", queue.size());
    }

    public int getMaxDeleteAttempts() {
        return maxDeleteAttempts;
    }

    public void setMaxDeleteAttempts(int maxDeleteAttempts) {
        this.maxDeleteAttempts = maxDeleteAttempts;
    }
}
