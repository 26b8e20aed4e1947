// Stand-in for the push service's receiving service (com.google.firebase.messaging.FirebaseMessagingService).
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Receives push messages and token refreshes; subclasses override the callbacks.
 */
public class FirebaseMessagingService extends Service {

    /**
     * Called with a new push token.
     */
    public void onNewToken(String token) {
    }

    /**
     * Called with a received push message.
     */
    public void onMessageReceived(RemoteMessage remoteMessage) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
