/*
 * Wraps one Otto Bus in a single-constant enum, so the JVM creates it once and every caller shares
 * it. ThreadEnforcer.ANY means register and unregister are not tied to the main thread; each
 * register must be matched by one unregister.
 */
package com.lanravo.api;

import com.squareup.otto.Bus;
import com.squareup.otto.ThreadEnforcer;

/**
 * An app-wide event bus that screens register with while they are shown.
 */
public enum SingletonBus {
    INSTANCE;

    private final Bus mBus = new Bus(ThreadEnforcer.ANY);
    private boolean mPaused;

    /** Registers the subscriber's @Subscribe methods. */
    public void register(Object subscriber) {
        mBus.register(subscriber);
    }

    /** Unregisters the subscriber; throws IllegalArgumentException if it is not registered. */
    public void unregister(Object subscriber) {
        mBus.unregister(subscriber);
    }

    /** Marks the bus as paused while no screen that listens is in front. */
    public void setPaused(boolean paused) {
        mPaused = paused;
    }
}
