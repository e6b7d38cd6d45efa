package com.linecorp.trackingservice.android.util;

/**
 * Delays for retrying a failed send: initial, initial * multiplier, ... never more than max.
 * reset() starts over from initial.
 */
public class ExponentialBackoffCounter {
    private final int initialMs;
    private final float multiplier;
    private final int maxMs;

    private long current;

    public ExponentialBackoffCounter(int initialMs, float multiplier, int maxMs) {
        this.initialMs = initialMs;
        this.multiplier = multiplier;
        this.maxMs = maxMs;
        reset();
    }

    public synchronized long nextBackoff() {
        long backoff = current;
        current = Math.min((long) (current * multiplier), maxMs);
        return backoff;
    }

    public synchronized void reset() {
        current = Math.min(initialMs, maxMs);
    }
}
