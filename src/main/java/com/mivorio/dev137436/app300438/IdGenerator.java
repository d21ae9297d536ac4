package com.mivorio.dev137436.app300438;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes for PendingIntents: each call returns a value not returned before in this process,
 * so that one PendingIntent does not replace another built on the same intent.
 */
public final class IdGenerator {
    private static final AtomicInteger last = new AtomicInteger();

    private IdGenerator() {
    }

    public static int next() {
        return last.incrementAndGet();
    }
}
