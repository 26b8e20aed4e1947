/*
 * String constants for a tracked event's attributes; the event tracker stores a pending entry
 * point under the EntryPoint key.
 */
package com.lanravo.util;

/**
 * Keys and values for tracked event properties.
 */
public final class Constants {

    /**
     * Event property key naming where the user entered a flow.
     */
    public static final String EntryPoint = "EntryPoint";

    /**
     * Entry point value for flows opened from a friend's link.
     */
    public static final String EntryPoint_Friend = "Friend";

    private Constants() {
    }
}
