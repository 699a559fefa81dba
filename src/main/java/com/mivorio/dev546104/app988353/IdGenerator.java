/*
 * Every caller gets the next value of one shared AtomicInteger, and getAndIncrement gives
 * concurrent callers distinct values.
 */
package com.mivorio.dev546104.app988353;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out request codes for PendingIntents that differ only in their extras, so each one is a
 * PendingIntent of its own.
 */
final class IdGenerator {

    /**
     * Seeded from the clock: PendingIntents outlive the process, and a counter starting at the
     * same number after a restart would hand back an old PendingIntent with its old extras.
     */
    private static final AtomicInteger nextId = new AtomicInteger((int) System.currentTimeMillis());

    private IdGenerator() {
    }

    /**
     * Wraps from Integer.MAX_VALUE to Integer.MIN_VALUE instead of failing.
     */
    static int next() {
        return nextId.getAndIncrement();
    }
}
