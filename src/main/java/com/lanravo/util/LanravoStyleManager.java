/*
 * Gives native screens their background and turns a color plus an opacity into an ARGB int.
 */
package com.lanravo.util;

import android.content.Context;

import androidx.core.content.ContextCompat;

import com.lanravo.R;

/**
 * Theme helpers for the native screens.
 */
public final class LanravoStyleManager {

    private LanravoStyleManager() {
    }

    /**
     * The screen background: the SDK's bundled background drawable (a Drawable), or null without a
     * context. Callers also accept a Uri to load an image from.
     */
    public static Object getBackground(Context context) {
        if (context == null) {
            return null;
        }
        return ContextCompat.getDrawable(context, R.drawable.bg_app);
    }

    /**
     * Returns color with its alpha set to opacity (0.0 transparent to 1.0 opaque, clamped).
     */
    public static int applyOpacityToHexColor(int color, double opacity) {
        double clamped = Math.max(0.0, Math.min(1.0, opacity));
        // Example: opacity 0.5 gives 127.5, rounded to 128 (0x80); opacity 1.5 is clamped to 1.0
        // and gives 255.
        int alpha = (int) Math.round(clamped * 255);
        // The mask drops the old alpha byte, so 0xFF336699 at opacity 0.5 becomes 0x80336699.
        return (color & 0x00FFFFFF) | (alpha << 24);
    }
}
