/*
 * Funnels the SDK's logging through one method that maps a one-letter level onto android.util.Log,
 * and looks up a local IPv4 address on a background thread. fetchIP stores the result in the user
 * preferences, when an application context exists, before it calls back, so the callback can read
 * the stored address.
 */
package com.lanravo.util;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.lanravo.LanravoApplicationDelegate;
import com.lanravo.storage.LanravoUserPreferences;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;

/**
 * Logging and small helpers shared by the whole SDK.
 */
public final class ContraUtils {

    private static final String TAG = "ContraUtils";

    private ContraUtils() {
    }

    /**
     * Writes a log line. Level is "d", "i", "w" or "e"; anything else logs as verbose. A null
     * message is logged as "null".
     */
    public static void log(String tag, String level, String msg) {
        log(tag, level, null, msg);
    }

    /**
     * Writes a log line with a throwable attached.
     */
    public static void log(String tag, String level, Throwable t, String msg) {
        // A null tag becomes "Lanravo", and a null level is switched on as an empty string, so it
        // logs as verbose instead of throwing from the switch.
        String text = String.valueOf(msg);
        String safeTag = tag == null ? "Lanravo" : tag;
        switch (level == null ? "" : level) {
            case "d":
                Log.d(safeTag, text, t);
                break;
            case "i":
                Log.i(safeTag, text, t);
                break;
            case "w":
                Log.w(safeTag, text, t);
                break;
            case "e":
                Log.e(safeTag, text, t);
                break;
            default:
                Log.v(safeTag, text, t);
                break;
        }
    }

    /**
     * Looks up this device's current IP address on a worker thread, stores it with a timestamp in
     * LanravoUserPreferences, then calls the callback (on that worker thread).
     */
    public static void fetchIP(final Handler.Callback callback) {
        // Each call starts a new named thread, so the caller returns at once; the callback gets an
        // empty Message from Message.obtain, not the address.
        new Thread(() -> {
            String ip = findLocalIp();
            Context context = LanravoApplicationDelegate.getContext();
            if (context != null) {
                // A null address is stored as well, with the current UTC time, when no interface
                // qualifies or the lookup fails.
                LanravoUserPreferences.instance(context).setMostRecentIp(ip, DateUtils.getPreciseUtcDatetimeAsString());
            }
            log(TAG, "d", "Fetched IP: " + ip);
            if (callback != null) {
                callback.handleMessage(Message.obtain());
            }
        }, "lanravo-fetch-ip").start();
    }

    private static String findLocalIp() {
        try {
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress address : Collections.list(networkInterface.getInetAddresses())) {
                    // The first non-loopback IPv4 address in enumeration order wins; IPv6
                    // addresses are skipped, so a device with only IPv6 addresses yields null.
                    if (!address.isLoopbackAddress() && address instanceof Inet4Address) {
                        return address.getHostAddress();
                    }
                }
            }
        } catch (Exception e) {
            // Any failure while enumerating is logged as a warning and ends in a null result
            // rather than an exception on the worker thread.
            log(TAG, "w", e, "Could not read the network interfaces");
        }
        return null;
    }
}
