/*
 * Single checked exception for progression failures: local rejections carry status -1 and server
 * errors carry the HTTP status. The private constructor forces callers through the static
 * factories, so each message always comes paired with its matching status.
 */
package com.lanravo.progression;

import retrofit.client.Response;

/**
 * A progression request that was rejected before it was sent, or answered with an error status.
 */
public class ProgressionRequestException extends Exception {

    private final int mStatus;

    private ProgressionRequestException(String message, int status) {
        super(message);
        mStatus = status;
    }

    /**
     * @return the HTTP status of the response, or -1 when the request was rejected locally
     */
    public int getStatus() {
        return mStatus;
    }

    /**
     * The server answered 422 (the request was not valid).
     */
    public static ProgressionRequestException status422() {
        // Fixed message and status, independent of any response.
        return new ProgressionRequestException("Invalid request (422)", 422);
    }

    /**
     * The server answered another non-2xx status; the status is kept.
     */
    public static ProgressionRequestException httpError(Response response) {
        // A null response falls back to -1, the same value used for local rejections, so getStatus
        // alone cannot tell the two apart.
        int status = response != null ? response.getStatus() : -1;
        // Example: status 500 with reason "Server Error" gives "HTTP error 500 Server Error"; a
        // null reason gives "HTTP error 500" with no trailing space.
        String reason = response != null && response.getReason() != null ? " " + response.getReason() : "";
        return new ProgressionRequestException("HTTP error " + status + reason, status);
    }

    /**
     * The update aimed at the read-only "Default" namespace.
     */
    public static ProgressionRequestException defaultNamespace() {
        // Rejected locally, so the status is -1 like the other checks below.
        return new ProgressionRequestException("Incorrect namespace.", -1);
    }

    /**
     * Too many requests in the current rate-limit window.
     */
    public static ProgressionRequestException rateLimited() {
        return new ProgressionRequestException("Rate limited", -1);
    }

    /**
     * More than 25 keys in one request.
     */
    public static ProgressionRequestException tooManyKeys() {
        return new ProgressionRequestException("More than 25 keys", -1);
    }

    /**
     * The request named no key.
     */
    public static ProgressionRequestException noKeysProvided() {
        return new ProgressionRequestException("No keys provided", -1);
    }

    /**
     * No user is signed in.
     */
    public static ProgressionRequestException notLoggedIn() {
        return new ProgressionRequestException("User not logged in", -1);
    }
}
