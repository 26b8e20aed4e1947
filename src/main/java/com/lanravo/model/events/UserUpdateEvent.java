package com.lanravo.model.events;

/**
 * Bus event: the stored user was refreshed (read it from LanravoUserPreferences).
 */
public class UserUpdateEvent {
}
