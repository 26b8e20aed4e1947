/*
 * Shows a buy confirmation for one shoutout, with its text and a price formatted with at most two
 * decimals. The shoutout is stored in the arguments as Gson JSON and parsed in onCreateDialog. On
 * Buy, buy shows the progress modal on the parent manager and sends the activation request. On
 * success it dismisses the modal and hands the returned shoutout to the target listener; on
 * failure it dismisses the modal and shows an error alert. The target and manager are captured
 * before the request, because the callbacks may run after this dialog is gone.
 */
package com.lanravo.fragment.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.lanravo.Lanravo;
import com.lanravo.LanravoApplicationDelegate;
import com.lanravo.R;
import com.lanravo.model.Shoutout;
import com.lanravo.model.User;
import com.lanravo.shoutout.ShoutoutListener;
import com.lanravo.storage.LanravoUserPreferences;
import com.lanravo.util.ContraUtils;

import java.text.DecimalFormat;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Asks the user to confirm buying a shoutout for its price in Z. On Buy the shoutout is bought
 * and activated on the server, then the target fragment (a ShoutoutListener) gets
 * onShoutoutPicked.
 */
public class ShoutoutPurchaseDialog extends DialogFragment {

    private static final String TAG = ShoutoutPurchaseDialog.class.getSimpleName();
    /**
     * Holds the shoutout's JSON string, since Shoutout does not implement Parcelable.
     */
    private static final String ARG_SHOUTOUT = ".shoutout";

    /**
     * Set in onCreateDialog; buy reads it, so it works only after the dialog has been created.
     */
    private Shoutout mShoutout;

    /**
     * @param shoutout an unowned shoutout the user can afford
     */
    public static ShoutoutPurchaseDialog newInstance(Shoutout shoutout) {
        ShoutoutPurchaseDialog dialog = new ShoutoutPurchaseDialog();
        Bundle args = new Bundle();
        args.putString(ARG_SHOUTOUT, Lanravo.GSON.toJson(shoutout));
        dialog.setArguments(args);
        return dialog;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        mShoutout = Lanravo.GSON.fromJson(requireArguments().getString(ARG_SHOUTOUT), Shoutout.class);
        // The pattern drops trailing zeros and keeps up to two decimals: 10.0 gives "10", 12.5
        // gives "12.5", and 3.456 rounds to "3.46".
        String price = new DecimalFormat("0.##").format(mShoutout.getPrice());

        return new AlertDialog.Builder(requireActivity())
                .setTitle(R.string.skz_shoutout_purchase_title)
                .setMessage(getString(R.string.skz_shoutout_purchase_message, mShoutout.getText(), price))
                .setPositiveButton(R.string.skz_shoutout_purchase_buy, (dialog, which) -> buy())
                .setNegativeButton(R.string.skz_cancel, null)
                .create();
    }

    private void buy() {
        // Without a stored user there is no id for the request path, so the purchase stops before
        // showing the modal.
        User user = LanravoUserPreferences.instance(requireContext()).getUser();
        if (user == null) {
            ContraUtils.log(TAG, "w", "No signed-in user, cannot buy a shoutout");
            return;
        }
        // Captured now because the callbacks can run after this dialog has closed, when
        // getParentFragmentManager would throw IllegalStateException.
        final Fragment target = getTargetFragment();
        final FragmentManager fragmentManager = getParentFragmentManager();
        final Shoutout shoutout = mShoutout;

        // The modal goes on the parent manager, because this dialog closes as soon as Buy is
        // clicked.
        ProgressModalDialog.show(fragmentManager);
        // The body from createActivateShoutOut sets only the active flag, which marks the shoutout
        // as active.
        LanravoApplicationDelegate.getApiClient().user().updateUserShoutout(user.getId(), shoutout.getId(),
                Shoutout.createActivateShoutOut(), new Callback<Shoutout>() {
                    @Override
                    public void success(Shoutout bought, Response response) {
                        // Dismissed first, so the modal closes even when no listener is notified.
                        ProgressModalDialog.dismiss(fragmentManager);
                        // The listener is skipped when the target is missing, of another type, or
                        // no longer added. An empty response body falls back to the shoutout that
                        // was offered.
                        if (target instanceof ShoutoutListener && target.isAdded()) {
                            ((ShoutoutListener) target).onShoutoutPicked(bought != null ? bought : shoutout);
                        }
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        ContraUtils.log(TAG, "e", error, "Buying the shoutout failed");
                        ProgressModalDialog.dismiss(fragmentManager);
                        // A destroyed manager cannot show the alert, so the failure is only
                        // logged.
                        if (!fragmentManager.isDestroyed()) {
                            GeneralAlertDialog.newInstance(error).show(fragmentManager);
                        }
                    }
                });
    }
}
