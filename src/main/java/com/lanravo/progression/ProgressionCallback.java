package com.lanravo.progression;

import java.util.Map;

/**
 * Receives the result of a ProgressionClient fetch or update.
 */
public interface ProgressionCallback {

    /**
     * Called when the request succeeded.
     *
     * @param values the fetched values by key (server and cached values merged); null for an update
     */
    void success(Map<String, ProgressionValue> values);

    /**
     * Called when the request was rejected or failed. May follow success when success throws.
     *
     * @param e a ProgressionRequestException, or an Exception carrying the server's message
     */
    void failure(Exception e);
}
