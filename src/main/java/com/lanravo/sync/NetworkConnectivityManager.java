/*
 * Keeps ping statistics for the whole process in static fields guarded by the class lock, so
 * recordPing updates the latest value, sum and count together and the getters never see them out
 * of step.
 */
package com.lanravo.sync;

/**
 * Round-trip times to the game server, in milliseconds.
 */
public final class NetworkConnectivityManager {

    private static double sRecentPing;
    private static double sPingTotal;
    private static int sPingCount;

    private NetworkConnectivityManager() {
    }

    /**
     * Records one measured round trip.
     */
    public static synchronized void recordPing(double pingMs) {
        sRecentPing = pingMs;
        sPingTotal += pingMs;
        sPingCount++;
    }

    /**
     * The last measured round trip, or 0 before any.
     */
    public static synchronized double getRecentPing() {
        return sRecentPing;
    }

    /**
     * The mean of all measured round trips, or 0 before any.
     */
    public static synchronized double getAveragePing() {
        // Pings of 40 and 60 ms give 100 / 2 = 50; the zero check keeps 0 / 0 from producing NaN
        // before the first ping.
        return sPingCount == 0 ? 0 : sPingTotal / sPingCount;
    }
}
