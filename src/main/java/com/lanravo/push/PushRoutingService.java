/*
 * An IntentService with the worker name "Deprecated"; any intent started on it is received and
 * dropped without work.
 */
package com.lanravo.push;

import android.app.IntentService;
import android.content.Intent;

import androidx.annotation.Nullable;

public class PushRoutingService extends IntentService {

    public PushRoutingService() {
        super("Deprecated");
    }

    @Override
    protected void onHandleIntent(@Nullable Intent intent) {
        // intentionally does nothing
    }

}
