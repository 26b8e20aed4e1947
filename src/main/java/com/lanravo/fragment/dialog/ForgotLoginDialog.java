/*
 * Asks for a username or email and sends a password-reset request for it through the API client's
 * oauth service. The buttons are built with null listeners and rewired in an on-show callback, so
 * submit can refuse empty input without closing the dialog. On success the host activity is
 * notified if it implements ResetPasswordListener. The cancel button and a cancel by back press
 * both run the optional cancel runnable first.
 */
package com.lanravo.fragment.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import com.lanravo.R;
import com.lanravo.LanravoApplicationDelegate;
import com.lanravo.api.LanravoCallback;
import com.lanravo.api.UserApi;
import com.lanravo.util.ViewUtils;

import retrofit.Callback;
import retrofit.LanravoError;
import retrofit.client.Response;

public class ForgotLoginDialog extends DialogFragment {

    public static final String FORGOT_LOGIN_DIALOG_KEY = "forgot_login_dialog";

    private EditText usernameInput;

    private Runnable mOnCancelRunnable;

    private ResetPasswordListener mListener;

    private void onSubmitClick(final AlertDialog dialog, View view) {
        // Only whitespace counts as empty: "  " shows the toast, while " bob " passes and is sent
        // untrimmed.
        if (usernameInput.getText().toString().trim().length() > 0) {
            sendResetPasswordRequest();
            // The dialog closes as soon as the request is sent, without waiting for its result.
            dialog.dismiss();
        } else {
            ViewUtils.placeholderToast(getActivity(), getString(R.string.skz_username_email_length_exceed_limit));
        }
    }

    private void onCancelClick(final AlertDialog dialog, View view) {
        if(mOnCancelRunnable != null) {
            mOnCancelRunnable.run();
        }
        dialog.dismiss();
    }

    /**
     * Runs for back presses and other cancels, so the cancel runnable fires on those as well as on
     * the cancel button.
     */
    private void onDialogCancel(final AlertDialog dialog, DialogInterface dialogInterface) {
        if(mOnCancelRunnable != null) {
            mOnCancelRunnable.run();
        }
        dialog.dismiss();
    }

    private void setupDialogButtons(final AlertDialog dialog, DialogInterface dialogInterface) {
        // The content view and the buttons exist only once the dialog is shown, which is why this
        // setup runs from the on-show listener.
        usernameInput = dialog.findViewById(R.id.username);
        usernameInput.setContentDescription("UsernameOrEmail");

        // Replacing the button's own click listener stops AlertDialog from dismissing
        // automatically on click, which leaves dismissal to onSubmitClick.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener((View view) -> {
            onSubmitClick(dialog, view);
        });

        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setOnClickListener((View view) -> {
            onCancelClick(dialog, view);
        });

        dialog.setOnCancelListener((DialogInterface dialogInterface1) -> {
            onDialogCancel(dialog, dialogInterface1);
        });
    }

    private Callback<Response> getResetRequestCallback() {
        return new LanravoCallback<Response>(getActivity()) {
            @Override
            public void success(Response data) {
                // mListener is set only when the host activity implements ResetPasswordListener,
                // so it may be null here.
                if (mListener != null) {
                    mListener.resetPasswordRequestSent();
                }
                dismiss();
            }

            @Override
            public void failure(LanravoError error) {
            }
        };
    }

    public static ForgotLoginDialog newInstance() {
        return new ForgotLoginDialog();
    }

    private void sendResetPasswordRequest() {
        UserApi.ResetData data = new UserApi.ResetData();
        // Sends the raw field text; only the emptiness check in onSubmitClick trims it.
        data.email_or_username = usernameInput.getText().toString();
        LanravoApplicationDelegate.getApiClient().oauth().resetPassword(data, getResetRequestCallback());
    }


    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Hosts that don't implement the interface still work; they just receive no success
        // notice.
        if (activity instanceof ResetPasswordListener) {
            mListener = (ResetPasswordListener) activity;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setCancelable(true);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        LayoutInflater inflater = getActivity().getLayoutInflater();

        final AlertDialog dialog =  new AlertDialog.Builder(getActivity())
                .setView(inflater.inflate(R.layout.forgot_login_dialog, null))
                .setTitle(R.string.skz_sign_in_forgot_title)
                .setNegativeButton(R.string.skz_sign_in_forgot_cancel, null)
                .setPositiveButton(R.string.skz_sign_in_forgot_submit, null)
                .create();

        dialog.setOnShowListener((DialogInterface dialogInterface) -> {
            setupDialogButtons(dialog, dialogInterface);
        });

        return dialog;
    }

    public void setOnCancelRunnable(Runnable onCancelRunnable) {
        mOnCancelRunnable = onCancelRunnable;
    }

    public interface ResetPasswordListener {
        void resetPasswordRequestSent();
    }
}
