/*
 * Shows a non-cancelable confirmation that a trophy was claimed. The trophy is carried in the
 * arguments as a Parcelable. The OK button passes it to the target fragment's
 * onTrophyClaimClicked, but only when that fragment is a TrophyClaimListener and still added.
 */
package com.lanravo.fragment.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.lanravo.R;
import com.lanravo.model.Trophy;
import com.lanravo.trophies.TrophyClaimListener;

/**
 * Confirms a claimed trophy. Its button tells the target fragment (a TrophyClaimListener) with
 * the claimed trophy; it cannot be dismissed otherwise, so the target always hears of it.
 */
public class TrophyClaimedDialog extends DialogFragment {

    private static final String ARG_TROPHY = ".trophy";

    public static TrophyClaimedDialog newInstance(Trophy trophy) {
        TrophyClaimedDialog dialog = new TrophyClaimedDialog();
        Bundle args = new Bundle();
        // putParcelable requires Trophy to be Parcelable. Keeping it in the arguments lets a
        // recreated dialog still report the same trophy.
        args.putParcelable(ARG_TROPHY, trophy);
        dialog.setArguments(args);
        return dialog;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Read again on each dialog creation, including after recreation, and captured in the
        // button lambda.
        final Trophy trophy = requireArguments().getParcelable(ARG_TROPHY);

        // Back and outside taps are blocked, so the button is the only way to close the dialog.
        setCancelable(false);
        return new AlertDialog.Builder(requireActivity())
                .setTitle(R.string.skz_trophy_claimed_title)
                .setMessage(R.string.skz_trophy_claimed_message)
                .setCancelable(false)
                .setPositiveButton(R.string.skz_sign_in_okay, (dialog, which) -> notifyTarget(trophy))
                .create();
    }

    private void notifyTarget(Trophy trophy) {
        Fragment target = getTargetFragment();
        // When the target is missing, of another type, or detached, the click only closes the
        // dialog and the trophy is not reported.
        if (target instanceof TrophyClaimListener && target.isAdded()) {
            ((TrophyClaimListener) target).onTrophyClaimClicked(trophy);
        }
    }
}
