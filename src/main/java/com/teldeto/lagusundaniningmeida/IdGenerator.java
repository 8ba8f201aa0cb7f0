package com.teldeto.lagusundaniningmeida;

import java.util.concurrent.atomic.AtomicInteger;

// Request codes (for PendingIntents) and notification ids that don't repeat. Seeded from the clock
// so that a new process does not hand out the codes of the one before it.
public final class IdGenerator {

    private static final AtomicInteger lastId = new AtomicInteger((int) System.currentTimeMillis());

    private IdGenerator() {
    }

    public static int next() {
        return lastId.incrementAndGet();
    }
}
