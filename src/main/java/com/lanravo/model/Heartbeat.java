package com.lanravo.model;

/**
 * The server's answer to a heartbeat score; callers ignore its content.
 */
public class Heartbeat {
}
