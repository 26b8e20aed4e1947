package com.lanravo;

/**
 * Hears the outcome of {@link Lanravo#submitScore}.
 */
public interface LanravoScoreCallback {

    /**
     * Called on the main thread once the server has acknowledged the score.
     */
    void success();

    /**
     * Called when the score could not be submitted: no current match, a wrong match id, or an
     * error answer from the server.
     */
    void failure(Exception e);
}
