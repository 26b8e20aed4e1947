package com.lanravo.progression;

/**
 * The progression namespaces a game reads or writes. Requests carry the name() of a constant.
 */
public enum ProgressionNamespace {
    /** Per-player values the game stores. */
    PlayerData,
    /** The player's in-game items (virtual goods). */
    InGameItems,
    /** Default player values set up by the developer; read only. */
    DefaultPlayerData
}
