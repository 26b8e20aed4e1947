package com.lanravo.model.events;

/**
 * Bus event: the home footer should refresh.
 */
public class FooterUpdateEvent {
}
