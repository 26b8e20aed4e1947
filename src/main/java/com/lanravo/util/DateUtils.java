/*
 * Builds a new formatter on each call, since SimpleDateFormat is not thread-safe, and fixes it to
 * UTC and the US locale so the output never depends on device settings.
 */
package com.lanravo.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Date formatting helpers.
 */
public final class DateUtils {

    private DateUtils() {
    }

    /**
     * The current time in UTC as ISO 8601 with milliseconds, e.g. "2024-05-01T12:30:45.123Z".
     */
    public static String getPreciseUtcDatetimeAsString() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date());
    }
}
