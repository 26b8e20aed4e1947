// Stand-in for the push service's message (com.google.firebase.messaging.RemoteMessage).
package com.google.firebase.messaging;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * A received push message: its sender and data.
 */
public class RemoteMessage {

    private final String mFrom;
    private final Map<String, String> mData;

    public RemoteMessage(String from, Map<String, String> data) {
        mFrom = from;
        mData = data != null ? new HashMap<>(data) : new HashMap<>();
    }

    public String getFrom() {
        return mFrom;
    }

    public Map<String, String> getData() {
        return Collections.unmodifiableMap(mData);
    }
}
