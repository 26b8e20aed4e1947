package com.lanravo.model;

/**
 * One entry of the server's error array, e.g. {"message":"Match not found","param":"match_id"}.
 */
public class Error {
    /** Text for the user. */
    public String message;
    /** The request parameter the error is about. */
    public String param;
    /** A machine-readable name, such as INVALID_DEVICE_TIME. */
    public String name;
}
