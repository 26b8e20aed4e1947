/*
 * Checked exception that carries the requested URL and HTTP status alongside the message. toString
 * appends both, ending in "(url: null, code: -1)" when no response arrived. As an Exception it is
 * Serializable, so it can travel in a Bundle.
 */
package com.lanravo.storage;

/**
 * An OTA file update failed: the server answered badly, the body was invalid or the file could
 * not be written.
 */
public class FileUpdateFailedException extends Exception {

    private final String mUrl;
    private final int mResponseCode;

    /**
     * @param message      what went wrong
     * @param url          the requested URL ("null" when there was no response)
     * @param responseCode the HTTP status (-1 when there was no response)
     * @param cause        the underlying exception, may be null
     */
    public FileUpdateFailedException(String message, String url, int responseCode, Exception cause) {
        super(message, cause);
        mUrl = url;
        mResponseCode = responseCode;
    }

    @Override
    public String toString() {
        return super.toString() + " (url: " + mUrl + ", code: " + mResponseCode + ")";
    }
}
