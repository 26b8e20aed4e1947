/*
 * Shows a non-cancelable alert about the device time. The server's message is used if it is
 * non-empty; otherwise a default string is shown. The one button opens the system date settings
 * and, as with any AlertDialog button, closes the alert. Whatever happens after the user returns
 * is left to the host.
 */
package com.lanravo.fragment.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import com.lanravo.R;
import com.lanravo.util.ContraUtils;

/**
 * Tells the user that the device time is wrong and offers the date settings. It cannot be
 * dismissed otherwise; the host activity finishes when the user comes back.
 */
public class SystemTimeErrorDialog extends DialogFragment {

    private static final String TAG = SystemTimeErrorDialog.class.getSimpleName();
    /**
     * Holds the server's message; a null value is stored as null and replaced by the default when
     * the dialog is built.
     */
    private static final String ARG_SERVER_MESSAGE = ".serverErrorMessage";

    /**
     * @param serverErrorMessage the server's message to show, or null for the default one
     */
    public static SystemTimeErrorDialog newInstance(String serverErrorMessage) {
        SystemTimeErrorDialog dialog = new SystemTimeErrorDialog();
        Bundle args = new Bundle();
        args.putString(ARG_SERVER_MESSAGE, serverErrorMessage);
        dialog.setArguments(args);
        return dialog;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        String message = getArguments() != null ? getArguments().getString(ARG_SERVER_MESSAGE) : null;
        // isEmpty treats both null and "" as missing.
        if (TextUtils.isEmpty(message)) {
            message = getString(R.string.skz_system_time_message);
        }

        // DialogFragment applies its own cancelable flag to its dialog, so the flag is set on the
        // fragment as well as on the builder.
        setCancelable(false);
        return new AlertDialog.Builder(requireActivity())
                .setTitle(R.string.skz_system_time_title)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(R.string.skz_system_time_settings, (dialog, which) -> openDateSettings())
                .create();
    }

    private void openDateSettings() {
        try {
            // The alert closes on this click whether or not the settings screen opens.
            startActivity(new Intent(Settings.ACTION_DATE_SETTINGS));
        } catch (ActivityNotFoundException e) {
            // Some devices have no activity for this action. The error is logged, and the user is
            // left without the settings screen.
            ContraUtils.log(TAG, "e", e, "No activity for the date settings");
        }
    }
}
