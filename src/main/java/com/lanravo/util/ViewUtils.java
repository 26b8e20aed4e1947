/*
 * Null-tolerant helpers for finding views, laying a full-window view over an activity, and showing
 * toasts.
 */
package com.lanravo.util;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

/**
 * Small view helpers.
 */
public final class ViewUtils {

    private ViewUtils() {
    }

    /**
     * Finds a view under root; null when root is null or holds no such view.
     */
    public static View byId(View root, int id) {
        return root == null ? null : root.findViewById(id);
    }

    /**
     * Puts view over the whole window of activity. Adding it again does nothing.
     */
    public static void addToDecorView(Activity activity, View view) {
        if (activity == null || view == null) {
            return;
        }
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        // When the view is already a child of the decor view nothing changes, so repeated calls
        // add it only once.
        if (view.getParent() == decor) {
            return;
        }
        // A view with another parent is detached first, because addView throws when the view
        // already has a parent.
        removeFromDecorView(activity, view);
        // MATCH_PARENT in both directions makes the view cover the whole window.
        decor.addView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /**
     * Takes view off its parent. Removing it again does nothing.
     */
    public static void removeFromDecorView(Activity activity, View view) {
        // Detaches the view from any ViewGroup parent, not only the decor view; a view without one
        // is left alone.
        if (view != null && view.getParent() instanceof ViewGroup) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
    }

    /**
     * Shows a short toast with message.
     */
    public static void placeholderToast(Context context, String message) {
        if (context != null) {
            Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
        }
    }
}
