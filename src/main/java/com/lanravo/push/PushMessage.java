/*
 * Turns a push data map into typed fields and exports them in two shapes: a Bundle of the parsed
 * fields and a JSON string for the home screen. Icons are resolved by drawable name in the app's
 * own package at parse time. The badge is parsed from text, with -1 meaning absent or unreadable.
 */
package com.lanravo.push;

import android.content.Context;
import android.os.Bundle;

import androidx.annotation.NonNull;

import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.Map;

/**
 * A Lanravo push message parsed from the push data payload. An icon is a drawable name in the
 * payload and a resource id here (0 when none).
 */
public class PushMessage {

    // Payload keys.
    public static final String KEY_TITLE = "title";
    public static final String KEY_MESSAGE = "message";
    public static final String KEY_ICON = "icon";
    public static final String KEY_SMALL_ICON = "smallIcon";
    public static final String KEY_BADGE_COUNT = "badgeCount";
    public static final String KEY_DEEP_LINK = "deepLink";

    /** The notification title; may be null or empty. */
    public String title;
    /** The notification text; may be null. */
    public String message;
    /** Large icon drawable id, 0 when none. */
    public int icon;
    /** Small icon drawable id, 0 when none. */
    public int smallIcon;
    /** Launcher badge count; negative leaves the badge unchanged. */
    public int badgeCount = -1;
    /** The deep link to open, or null. */
    public String deepLink;
    /** The whole payload. */
    public Map<String, String> data = new HashMap<>();

    /**
     * Builds the message from the push data payload.
     */
    @NonNull
    public static PushMessage parsePush(Context context, Map<String, String> payload) {
        // A null payload yields a message with null text, zero icons, badge -1 and an empty data
        // map, never null.
        PushMessage push = new PushMessage();
        if (payload == null) {
            return push;
        }
        // The payload is copied, so later changes to the caller's map do not reach data.
        push.data = new HashMap<>(payload);
        push.title = payload.get(KEY_TITLE);
        push.message = payload.get(KEY_MESSAGE);
        push.icon = drawableId(context, payload.get(KEY_ICON));
        push.smallIcon = drawableId(context, payload.get(KEY_SMALL_ICON));
        push.deepLink = payload.get(KEY_DEEP_LINK);
        String badge = payload.get(KEY_BADGE_COUNT);
        if (badge != null) {
            try {
                // Surrounding spaces are trimmed, so " 3 " gives 3, while "three" or "3.5" falls
                // to -1.
                push.badgeCount = Integer.parseInt(badge.trim());
            } catch (NumberFormatException e) {
                push.badgeCount = -1;
            }
        }
        return push;
    }

    /**
     * The message as a Bundle, under the payload key names.
     */
    public Bundle wrapInBundle() {
        // Only the parsed fields go in; the raw data map is not included.
        Bundle bundle = new Bundle();
        bundle.putString(KEY_TITLE, title);
        bundle.putString(KEY_MESSAGE, message);
        bundle.putInt(KEY_ICON, icon);
        bundle.putInt(KEY_SMALL_ICON, smallIcon);
        bundle.putInt(KEY_BADGE_COUNT, badgeCount);
        bundle.putString(KEY_DEEP_LINK, deepLink);
        return bundle;
    }

    /**
     * The message as JSON for the home screen: title, message, badgeCount, deepLink and the
     * payload under "data".
     */
    public String toStringForOTA() {
        JsonObject json = new JsonObject();
        json.addProperty(KEY_TITLE, title);
        json.addProperty(KEY_MESSAGE, message);
        // Icon ids are left out of the JSON, and the raw payload is nested under "data" as string
        // properties.
        json.addProperty(KEY_BADGE_COUNT, badgeCount);
        json.addProperty(KEY_DEEP_LINK, deepLink);
        JsonObject payload = new JsonObject();
        for (Map.Entry<String, String> entry : data.entrySet()) {
            payload.addProperty(entry.getKey(), entry.getValue());
        }
        json.add("data", payload);
        return json.toString();
    }

    @Override
    public String toString() {
        return "PushMessage{title=" + title + ", message=" + message + ", deepLink=" + deepLink
                + ", badgeCount=" + badgeCount + "}";
    }

    private static int drawableId(Context context, String name) {
        // A missing context or name gives 0 without a lookup; getIdentifier also returns 0 when no
        // drawable of that name exists.
        if (context == null || name == null || name.isEmpty()) {
            return 0;
        }
        // The name is resolved against the app's own package, so for example "ic_push" finds the
        // app's R.drawable.ic_push.
        return context.getResources().getIdentifier(name, "drawable", context.getPackageName());
    }
}
