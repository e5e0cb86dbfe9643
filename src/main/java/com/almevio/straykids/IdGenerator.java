package com.almevio.straykids;

import android.os.SystemClock;

import java.util.concurrent.atomic.AtomicInteger;

/** Request codes for PendingIntents: a code used again would bring back an older PendingIntent with its extras. */
class IdGenerator {
    /**
     * Starts at the milliseconds since boot, so a new process starts above the codes an earlier
     * one handed out since boot (PendingIntents do not outlive a reboot).
     */
    private static final AtomicInteger nextId = new AtomicInteger((int) SystemClock.elapsedRealtime());

    /** @return a request code not returned before */
    static int next() {
        return nextId.getAndIncrement();
    }
}
