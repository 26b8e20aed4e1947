/*
 * Manages one non-cancelable busy dialog per FragmentManager through static show and dismiss
 * calls. show adds the fragment with an asynchronous, state-loss-tolerant commit and records it in
 * sCurrent and sCurrentManager. findShown checks that record before the manager's tag lookup, so a
 * second show that arrives before the first transaction runs is ignored. dismiss marks the dialog
 * with mDismissing and clears the record, so findShown stops finding it while the removal is still
 * pending. onDestroy clears the record if it still points at this dialog.
 */
package com.lanravo.fragment.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.lanravo.R;
import com.lanravo.util.ContraUtils;

/**
 * A blocking "busy" dialog. At most one is shown per FragmentManager; show and dismiss use
 * state-loss-tolerant commits and do nothing when the FragmentManager is missing or destroyed.
 */
public class ProgressModalDialog extends DialogFragment {

    private static final String TAG = ProgressModalDialog.class.getSimpleName();
    /**
     * The key under which the optional message is stored in the arguments; a missing or null value
     * means the default loading text.
     */
    private static final String ARG_MESSAGE = ".message";

    /**
     * The dialog last shown and its manager, so a show whose transaction has not run yet still
     * counts as shown.
     */
    private static ProgressModalDialog sCurrent;
    /**
     * Matched by identity in findShown, so the record counts only for the manager that showed the
     * dialog.
     */
    private static FragmentManager sCurrentManager;

    /**
     * Set by dismiss before the asynchronous removal, so findShown skips this dialog while it is
     * still attached to the manager.
     */
    private boolean mDismissing;

    /**
     * Shows the progress modal with the default message.
     */
    public static void show(FragmentManager fm) {
        show(null, fm);
    }

    /**
     * Shows the progress modal with the given message (the default one when null). Does nothing
     * when one is already shown on this FragmentManager.
     */
    public static void show(String message, FragmentManager fm) {
        // A destroyed manager cannot take a transaction. The call is logged and skipped, not
        // thrown.
        if (fm == null || fm.isDestroyed()) {
            ContraUtils.log(TAG, "w", "No usable FragmentManager, cannot show the progress modal");
            return;
        }
        // Makes repeated show calls on one manager idempotent, for example when two requests start
        // together.
        if (findShown(fm) != null) {
            return;
        }

        ProgressModalDialog dialog = new ProgressModalDialog();
        Bundle args = new Bundle();
        // A null message is stored as null, and onCreateDialog then uses the default text.
        args.putString(ARG_MESSAGE, message);
        dialog.setArguments(args);
        try {
            // The commit is queued rather than run at once, so findFragmentByTag cannot see the
            // dialog yet; the static record covers that gap. Allowing state loss keeps the call
            // from throwing after onSaveInstanceState.
            fm.beginTransaction().add(dialog, TAG).commitAllowingStateLoss();
            // Recorded only after the commit returns, so a failed commit leaves no record and the
            // next show tries again.
            sCurrent = dialog;
            sCurrentManager = fm;
        } catch (IllegalStateException e) {
            ContraUtils.log(TAG, "w", e, "Cannot show the progress modal");
        }
    }

    /**
     * Dismisses the progress modal shown on this FragmentManager, if any.
     */
    public static void dismiss(FragmentManager fm) {
        if (fm == null) {
            return;
        }
        // A destroyed manager cannot run a removal. Only the static record is forgotten, so it
        // does not keep the old manager.
        if (fm.isDestroyed()) {
            if (sCurrentManager == fm) {
                clearCurrent();
            }
            return;
        }

        ProgressModalDialog dialog = findShown(fm);
        if (dialog == null) {
            return;
        }
        // Marked before the removal is queued, so a show between now and its execution creates a
        // new dialog instead of reusing this one.
        dialog.mDismissing = true;
        // A dialog found only by its tag may not be the recorded one. The record is cleared only
        // when it matches.
        if (sCurrent == dialog) {
            clearCurrent();
        }
        try {
            dialog.dismissAllowingStateLoss();
        } catch (IllegalStateException e) {
            ContraUtils.log(TAG, "w", e, "Cannot dismiss the progress modal");
        }
    }

    private static ProgressModalDialog findShown(FragmentManager fm) {
        // Finds a dialog whose add transaction has not run yet.
        if (sCurrent != null && sCurrentManager == fm && !sCurrent.mDismissing) {
            return sCurrent;
        }
        // Finds a dialog the manager holds without a matching record, such as one restored with a
        // recreated activity, whose manager differs from sCurrentManager.
        Fragment fragment = fm.findFragmentByTag(TAG);
        if (fragment instanceof ProgressModalDialog && !((ProgressModalDialog) fragment).mDismissing) {
            return (ProgressModalDialog) fragment;
        }
        return null;
    }

    private static void clearCurrent() {
        sCurrent = null;
        sCurrentManager = null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Blocks the back button, so only dismiss can close the modal.
        setCancelable(false);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View view = requireActivity().getLayoutInflater().inflate(R.layout.dialog_progress_modal, null);
        // The message is read from the arguments, so it survives recreation of the dialog.
        String message = getArguments() != null ? getArguments().getString(ARG_MESSAGE) : null;
        TextView messageView = view.findViewById(R.id.progress_modal_message);
        if (message != null) {
            messageView.setText(message);
        } else {
            messageView.setText(R.string.skz_loading);
        }

        AlertDialog dialog = new AlertDialog.Builder(requireActivity()).setView(view).create();
        // Together with setCancelable(false), this leaves no way for the user to close the modal.
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // A newer dialog may already have replaced the record. Only this dialog's own record is
        // cleared.
        if (sCurrent == this) {
            clearCurrent();
        }
    }
}
