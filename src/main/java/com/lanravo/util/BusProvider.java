/*
 * Creates one Otto Bus when the class loads and hands the same instance to every caller, so
 * registrations and posts from different screens meet on it.
 */
package com.lanravo.util;

import com.squareup.otto.Bus;

/**
 * Holds the event bus shared by the home screens (UserUpdateEvent, FooterUpdateEvent). Post and
 * register on the main thread.
 */
public final class BusProvider {

    private static final Bus BUS = new Bus();

    private BusProvider() {
    }

    /**
     * The shared bus.
     */
    public static Bus getInstance() {
        return BUS;
    }
}
