/*
 * Static, lazily expiring cache of progression values, keyed by namespace and then by key. Every
 * method is synchronized on the class, so a read that evicts an expired entry cannot interleave
 * with a put or a removal. Ages use SystemClock.elapsedRealtime, which counts from boot and does
 * not jump when the wall clock is changed.
 */
package com.lanravo.progression.client;

import android.os.SystemClock;

import com.lanravo.progression.ProgressionValue;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Process-wide cache of progression values, by namespace and key. Entries live for
 * {@link #cacheTimeMinutes} minutes from when they were stored.
 */
public class ProgressionCache {

    /**
     * Lifetime of an entry in minutes; 0 or less caches nothing. Set by ProgressionClient.
     */
    public static int cacheTimeMinutes = 0;

    /**
     * A namespace map is created on its first put; only clear removes namespace maps.
     */
    private static final Map<String, Map<String, Entry>> sEntries = new HashMap<>();

    private ProgressionCache() {
    }

    private static class Entry {
        final ProgressionValue value;
        final long storedAt;

        Entry(ProgressionValue value, long storedAt) {
            this.value = value;
            this.storedAt = storedAt;
        }
    }

    /**
     * Returns the cached value, or null when there is none or it has expired.
     */
    public static synchronized ProgressionValue get(String namespace, String key) {
        Map<String, Entry> entries = sEntries.get(namespace);
        if (entries == null) {
            return null;
        }
        Entry entry = entries.get(key);
        if (entry == null) {
            return null;
        }
        // Expiry is checked only here, on read. Example: cacheTimeMinutes 5 gives a limit of
        // 300000 ms; an entry stored at 1000000 and read at 1300000 has age 300000, which reaches
        // the limit, so it is removed and null is returned.
        long ageMs = SystemClock.elapsedRealtime() - entry.storedAt;
        // The L suffix makes the product a long, so a large minute count cannot overflow int.
        if (ageMs >= cacheTimeMinutes * 60_000L) {
            entries.remove(key);
            return null;
        }
        return entry.value;
    }

    /**
     * Stores every value under the namespace, starting a new lifetime for each.
     */
    public static synchronized void put(String namespace, Map<String, ProgressionValue> values) {
        if (values == null) {
            return;
        }
        Map<String, Entry> entries = sEntries.get(namespace);
        if (entries == null) {
            entries = new HashMap<>();
            sEntries.put(namespace, entries);
        }
        long now = SystemClock.elapsedRealtime();
        for (Map.Entry<String, ProgressionValue> entry : values.entrySet()) {
            // Null values are skipped rather than stored; an existing key is overwritten and its
            // age restarts from now.
            if (entry.getValue() != null) {
                entries.put(entry.getKey(), new Entry(entry.getValue(), now));
            }
        }
    }

    /**
     * Called after the keys were updated on the server: their cached values are dropped, so the
     * next read fetches the new ones.
     */
    public static synchronized void removeKeys(String namespace, List<String> keys) {
        Map<String, Entry> entries = sEntries.get(namespace);
        if (entries == null || keys == null) {
            return;
        }
        for (String key : keys) {
            entries.remove(key);
        }
    }

    /**
     * Drops every cached value.
     */
    public static synchronized void clear() {
        sEntries.clear();
    }
}
