/*
 * Builds a fixed sign-in failure alert with one button that just closes it.
 */
package com.lanravo.fragment.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import com.lanravo.R;

/**
 * Tells the user that signing in with the typed credentials failed.
 */
public class SignInErrorDialog extends DialogFragment {

    /**
     * Takes no arguments, since the message is fixed.
     */
    public static SignInErrorDialog newInstance() {
        return new SignInErrorDialog();
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The button's null listener only closes the dialog. The user can also close it with back
        // or an outside tap, because cancelable is left at its default.
        return new AlertDialog.Builder(requireActivity())
                .setTitle(R.string.skz_sign_in_error_title)
                .setMessage(R.string.skz_sign_in_failed_message)
                .setPositiveButton(R.string.skz_sign_in_okay, null)
                .create();
    }
}
