/*
 * Shows the trophy tutorial alert. Claim calls the target fragment's onTrophyTutorialClicked when
 * that fragment is a TrophyTutorialListener and still added, and Cancel only closes the alert.
 * Unlike TrophyClaimedDialog, it stays cancelable, so back or an outside tap closes it without
 * notifying the target.
 */
package com.lanravo.fragment.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.lanravo.R;
import com.lanravo.trophies.TrophyTutorialListener;

/**
 * Explains trophies the first time one is awarded. Its Claim button tells the target fragment (a
 * TrophyTutorialListener); Cancel just closes it.
 */
public class TrophyTutorialDialog extends DialogFragment {

    /**
     * Takes no arguments, since the text is fixed.
     */
    public static TrophyTutorialDialog newInstance() {
        return new TrophyTutorialDialog();
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(requireActivity())
                .setTitle(R.string.skz_trophy_tutorial_title)
                .setMessage(R.string.skz_trophy_tutorial_message)
                .setPositiveButton(R.string.skz_trophy_claim, (dialog, which) -> notifyTarget())
                .setNegativeButton(R.string.skz_cancel, null)
                .create();
    }

    private void notifyTarget() {
        Fragment target = getTargetFragment();
        // A missing, mismatched or detached target turns Claim into a plain close.
        if (target instanceof TrophyTutorialListener && target.isAdded()) {
            ((TrophyTutorialListener) target).onTrophyTutorialClicked();
        }
    }
}
