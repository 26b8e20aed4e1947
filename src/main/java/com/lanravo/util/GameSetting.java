/*
 * Maps each game setting to the key the server uses for it in its settings list; getKey returns
 * that fixed string, set once per constant.
 */
package com.lanravo.util;

/**
 * Game settings sent by the server, each with the key it has in the settings list.
 */
public enum GameSetting {
    HEARTBEAT_STATUS("heartbeat.status"),
    HEARTBEAT_SECONDS("heartbeat.seconds"),
    OTA_BASE_PACKAGE_URL("ota.base.package.url"),
    CUSTOM_THEME_URL("custom.theme.url");

    private final String mKey;

    GameSetting(String key) {
        mKey = key;
    }

    /**
     * The server settings key of this setting.
     */
    public String getKey() {
        return mKey;
    }
}
