/*
 * Shows a dialog the user cannot back out of. It says this build is disabled and offers a single
 * update button. The button opens a web page for the stored game id with ACTION_VIEW. It falls
 * back to a long toast when no app can open the link or starting it throws.
 */
package com.lanravo.fragment.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

import com.lanravo.R;
import com.lanravo.storage.LanravoPreferences;
import com.lanravo.util.ContraUtils;

public class BinaryDisabledDialog extends DialogFragment {

    public static final String LANRAVO_GAMES_URL = "http://games.example/game/";

    public static final String SAMSUNG_URL = "samsungapps://ProductDetail/";

    /**
     * Static and shared by all instances; each onCreateDialog call overwrites it with the app's
     * package name.
     */
    public static String packageName = "";

    public static BinaryDisabledDialog newInstance() {
        return new BinaryDisabledDialog();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        packageName = getActivity().getApplicationContext().getPackageName();
        // The click listener uses this application context, not the activity, for the package
        // manager and for both toasts.
        final Context context = getActivity().getApplicationContext();

        final AlertDialog dialog =
                new AlertDialog.Builder(getActivity())
                        .setTitle(R.string.skz_binary_disabled_title)
                        .setMessage(R.string.skz_binary_disabled_copy)
                        .setCancelable(false)
                        .setPositiveButton(R.string.skz_binary_disabled_update, new DialogInterface
                                .OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                Intent intent;
                                // Appends the game id from preferences to LANRAVO_GAMES_URL; the
                                // id is read when the button is clicked, not when the dialog is
                                // built.
                                String storeUrl = LANRAVO_GAMES_URL + LanravoPreferences.instance().getGameId();

                                intent = new Intent(Intent.ACTION_VIEW, Uri.parse(storeUrl));
                                try {
                                    // resolveActivity returns null when no installed activity
                                    // handles the view intent, so the toast replaces a launch that
                                    // would throw ActivityNotFoundException.
                                    if (intent.resolveActivity(context.getPackageManager()) != null) {
                                        startActivity(intent);
                                    } else {
                                        Toast.makeText(context, R.string.skz_binary_disabled_toast_copy, Toast.LENGTH_LONG).show();
                                    }
                                } catch (Exception e) {
                                    ContraUtils.log("BinaryDisabledDialog", "e", e, "Error opening browser activity");
                                    Toast.makeText(context, R.string.skz_binary_disabled_toast_copy, Toast.LENGTH_LONG).show();
                                }
                            }
                        }).create();

        // DialogFragment applies its own cancelable flag to the dialog, overriding the builder's
        // setCancelable(false), so the fragment flag must also be false to keep back presses from
        // dismissing it.
        setCancelable(false);

        return dialog;
    }
}
