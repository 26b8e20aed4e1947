package com.lanravo.progression;

/**
 * The "meta" object of a progression key, built with Lanravo.GSON. The server sends no field that
 * the SDK reads, so the object carries nothing yet; unknown JSON fields are ignored by Gson.
 */
public class ProgressionMetadata {

    /**
     * Gson builds instances; callers may create an empty one.
     */
    public ProgressionMetadata() {
    }
}
