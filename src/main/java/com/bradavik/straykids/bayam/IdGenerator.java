package com.bradavik.straykids.bayam;

import java.util.concurrent.atomic.AtomicInteger;

final class IdGenerator {

    // Seeded from the clock, so that codes of an earlier run of the app are not handed out again.
    private static final AtomicInteger lastId = new AtomicInteger((int) System.currentTimeMillis());

    private IdGenerator() {
    }

    static int next() {
        return lastId.incrementAndGet();
    }
}
