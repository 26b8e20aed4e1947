/*
 * A dialog fragment that drops the title bar in onCreate and, when asked, stretches its window to
 * the parent's width and height. The fullscreen flag is stored so that onStart can apply it again,
 * because setFullscreen may run before the dialog window exists. When the fragment is embedded,
 * getDialog is null and the sizing is skipped. Subclasses use byId for view lookups.
 */
package com.lanravo.fragment.base;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import androidx.fragment.app.DialogFragment;

/**
 * A dialog without a title that can cover the whole screen. Shown as a dialog, or embedded in a
 * container like a plain fragment (then there is no dialog window to size).
 */
public class OverlayDialogFragment extends DialogFragment {

    private boolean mFullscreen;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The style has to be set before onCreateDialog runs, and onCreate comes earlier. Theme 0
        // lets DialogFragment pick its default theme.
        setStyle(DialogFragment.STYLE_NO_TITLE, 0);
    }

    /**
     * Finds a view under root, or null.
     */
    protected <T extends View> T byId(View root, int id) {
        return root == null ? null : root.findViewById(id);
    }

    /**
     * Makes the dialog window fill the screen (now if it exists, and again when it starts).
     */
    public void setFullscreen(boolean fullscreen) {
        mFullscreen = fullscreen;
        applyFullscreen();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Runs on every start, so a flag set while there was no window yet takes effect once the
        // dialog is shown.
        applyFullscreen();
    }

    private void applyFullscreen() {
        Dialog dialog = getDialog();
        Window window = dialog != null ? dialog.getWindow() : null;
        // Clearing the flag does not restore the earlier size; it only stops further stretching.
        if (mFullscreen && window != null) {
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }
    }
}
