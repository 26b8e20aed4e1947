/*
 * Adds typed view lookups to Fragment, so subclasses can find views and attach click handlers
 * without casts or null checks on the root.
 */
package com.lanravo.fragment.base;

import android.view.View;

import androidx.fragment.app.Fragment;

/**
 * Base of the SDK's plain fragments, with view lookup helpers.
 */
public class BaseLanravoFragment extends Fragment {

    /**
     * Finds a view under root, or null.
     */
    protected <T extends View> T byId(View root, int id) {
        // T is inferred from the caller's assignment. A view of another type fails with
        // ClassCastException at the call site, not inside this method.
        return root == null ? null : root.findViewById(id);
    }

    /**
     * Finds a view under root and sets its click listener; returns the view, or null.
     */
    protected <T extends View> T byIdWithClick(View root, int id, View.OnClickListener listener) {
        T view = byId(root, id);
        // A missing id leaves nothing to attach the listener to, and the null is returned to the
        // caller.
        if (view != null) {
            view.setOnClickListener(listener);
        }
        return view;
    }
}
