// Stand-in for the push service's instance id (com.google.firebase.iid.FirebaseInstanceId): the
// token is generated locally and kept in memory.
package com.google.firebase.iid;

import java.io.IOException;
import java.util.UUID;

/**
 * The app instance's id and push token.
 */
public class FirebaseInstanceId {

    private static final FirebaseInstanceId sInstance = new FirebaseInstanceId();

    private String mToken;

    private FirebaseInstanceId() {
    }

    public static FirebaseInstanceId getInstance() {
        return sInstance;
    }

    /**
     * @return the push token, generated on first use
     */
    public synchronized String getToken() {
        // A token is always returned at once here, while Firebase's getToken can return null until
        // registration has finished.
        if (mToken == null) {
            mToken = UUID.randomUUID().toString();
        }
        return mToken;
    }

    /**
     * Drops the id and its token; the next getToken makes a new one.
     */
    public synchronized void deleteInstanceId() throws IOException {
        mToken = null;
    }
}
