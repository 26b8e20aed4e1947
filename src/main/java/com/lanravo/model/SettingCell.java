/*
 * One key-value game setting from the server.
 */
package com.lanravo.model;

/**
 * One game setting from the server, e.g. heartbeat.seconds = "30".
 */
public class SettingCell {

    private String key;
    /**
     * Always a string, even for numbers; callers parse it themselves.
     */
    private String value;

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }
}
