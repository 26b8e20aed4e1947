/*
 * Two independent helpers: one wraps a bitmap in a rounded-corner drawable built from the
 * context's resources, the other warns, in the log and with a short toast, when the stored
 * preferences say the SDK runs against the sandbox.
 */
package com.lanravo.util;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.widget.Toast;

import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;

import com.lanravo.R;
import com.lanravo.storage.LanravoPreferences;

/**
 * App-level helpers.
 */
public final class AppUtils {

    private static final String TAG = "AppUtils";

    private AppUtils() {
    }

    /**
     * Wraps bitmap in a drawable with rounded corners of the given radius in pixels.
     */
    public static RoundedBitmapDrawable createRoundCornerBitmap(Context context, Bitmap bitmap, int radius) {
        RoundedBitmapDrawable drawable = RoundedBitmapDrawableFactory.create(context.getResources(), bitmap);
        drawable.setCornerRadius(radius);
        return drawable;
    }

    /**
     * Tells the user with a toast that the SDK talks to the sandbox environment.
     */
    public static void warnIfSandbox(Activity activity) {
        // Returning early on a null activity keeps the preferences lookup and the toast from
        // getting a null context; outside the sandbox nothing is logged or shown.
        if (activity == null || !LanravoPreferences.instance(activity).isSandboxEnvironment()) {
            return;
        }
        ContraUtils.log(TAG, "w", "Running against the sandbox environment");
        Toast.makeText(activity, R.string.skz_sandbox_warning, Toast.LENGTH_SHORT).show();
    }
}
