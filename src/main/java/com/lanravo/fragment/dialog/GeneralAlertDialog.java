/*
 * Builds a single error or notice dialog from a custom layout, with a title, a message, an
 * exclamation image and up to three buttons: cancel, retry and OK. Factory methods put strings or
 * string resource ids into the fragment's arguments. They also set static fields (listener, cancel
 * and OK visibility, retry visibility, image flag) that onCreateDialog reads when the dialog is
 * built. Because those fields are static, a factory call configures whichever dialog is built
 * next, and values a factory does not set carry over from earlier calls. Overloads taking a
 * RetrofitError record an analytics event and then delegate to the plain factory, and show
 * replaces any dialog already added under TAG.
 */
package com.lanravo.fragment.dialog;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.StringRes;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.lanravo.R;
import com.lanravo.Lanravo;
import com.lanravo.LanravoApplicationDelegate;
import com.lanravo.model.Error;
import com.lanravo.util.ContraUtils;
import com.lanravo.util.ViewUtils;
import com.squareup.picasso.Picasso;

import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;

import retrofit.RetrofitError;

public class GeneralAlertDialog extends DialogFragment {

    /**
     * Fragment tag that show uses to find and dismiss a previous instance, so a new dialog
     * replaces the one shown before.
     */
    public static final String TAG = GeneralAlertDialog.class.getName();
    /**
     * A key without the ID suffix holds a string, and its ID variant holds a string resource id;
     * onCreateDialog prefers the string when both exist.
     */
    private static final String ARG_TITLE = ".title";
    private static final String ARG_TITLE_ID = ARG_TITLE + "ID";
    private static final String ARG_MESSAGE = ".message";
    private static final String ARG_MESSAGE_ID = ARG_MESSAGE + "ID";
    private static final String ARG_BUTTON = ".button";
    private static final String ARG_BUTTON_ID = ARG_BUTTON + "ID";
    /**
     * Static, so one listener serves all instances and stays set until replaced; the retry, OK and
     * cancel buttons call it.
     */
    private static NoticeDialogListener mListener;
    /**
     * Reset to false each time a dialog is built and when cancel or OK is clicked, so a retry
     * request applies only to the next dialog.
     */
    private static boolean showRetryButton;

    /**
     * Written by setShowCancelButton and several factories; when false, onCreateDialog hides the
     * cancel button.
     */
    private static boolean allowCancel = true;
    private boolean showCancelButton = true;
    private static boolean showOkButton;
    /**
     * Set true by the message-only factories and from an argument by the four-argument resource
     * factory; other factories leave the earlier value.
     */
    private static boolean mShowExclamator;
    /**
     * Per instance, so it must be set on the returned fragment before it is shown; it takes effect
     * only when showOkButton is true.
     */
    private String mOkButtonText = null;

    public interface NoticeDialogListener {
        void onDialogPositiveClick(DialogFragment dialog);

        void onDialogNegativeClick(DialogFragment dialog);
    }

    /**
     * Parses the HTTP response body as a JSON array of Error with Lanravo.GSON and returns the
     * first element. An empty array, a null parse, or any exception while reading, such as one
     * from a missing response, yields null.
     */
    public static Error errorFromRetrofitError(RetrofitError e) {
        Error error = null;

        // try to read retrofit error.
        try {
            Error[] errors = Lanravo.GSON.fromJson(new InputStreamReader(e.getResponse().getBody().in()),
                    Error[].class);
            if (errors != null && errors.length > 0) {
                error = errors[0];
            }
        } catch (Exception anyException) {
            ContraUtils.log("GeneralAlertDialog", "e", "Error reading retrofitError");
        }
        return error;

    }

    /**
     * Chooses the text by what can be read. A parsed server error supplies the message string, and
     * NETWORK and UNEXPECTED kinds use the HTTP_CONNECTION_ERROR type. Any other kind, e.g. HTTP
     * with an unreadable body, gets the title "HTTP ERROR:", the exception message and no button
     * label.
     */
    public static GeneralAlertDialog newInstance(RetrofitError error) {
        Error errorFromRetrofit = errorFromRetrofitError(error);

        // Each branch tracks the error once; the type and string factories track it themselves.
        if (errorFromRetrofit != null) {
            trackErrorWithAWS(error);
            return newInstance(errorFromRetrofit.message);
        } else if (error.getKind() == RetrofitError.Kind.NETWORK ||
                error.getKind() == RetrofitError.Kind.UNEXPECTED) {
            return newInstance(error, GeneralAlertDialogType.HTTP_CONNECTION_ERROR);
        } else {
            return newInstance(error, error.getKind() + " ERROR:", error.getMessage(), null);
        }
    }

    public static void setListener(NoticeDialogListener listener) {
        mListener = listener;
    }

    /**
     * Writes allowCancel, the static flag onCreateDialog uses to hide cancel, not the instance
     * field showCancelButton.
     */
    public static void setShowCancelButton(boolean showCancel) {
        allowCancel = showCancel;
    }

    public static void setShowOkButton(boolean showOk) {
        showOkButton = showOk;
    }

    public static void setShowRetryButton(boolean showRetry) {
        showRetryButton = showRetry;
    }

    /**
     * Records an SDK_DISPLAYED_ERROR event whose error attribute is the RetrofitError's toString
     * text.
     */
    private static void trackErrorWithAWS(RetrofitError error) {
        Map<String, String> eventAttributes = new HashMap<>();
        eventAttributes.put("error", error.toString());
        LanravoApplicationDelegate.getCognitoTrackManager().trackEvent("SDK_DISPLAYED_ERROR",
                eventAttributes, null);
    }

    public GeneralAlertDialog() {
        super();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
        LayoutInflater inflater = getActivity().getLayoutInflater();
        // Requires arguments set by one of the factories; the keys present decide the title, the
        // message and the retry button text.
        Bundle args = getArguments();

        View errorDialog = inflater.inflate(R.layout.dialog_general_error_message, null);

        TextView errorTitleView = (TextView) ViewUtils.byId(errorDialog, R.id.skz_error_title);
        TextView errorContentView = (TextView) ViewUtils.byId(errorDialog, R.id.skz_error_text);

        Button btnCancel = (Button) ViewUtils.byId(errorDialog, R.id.skz_error_button_cancel);
        Button btnRetry = (Button) ViewUtils.byId(errorDialog, R.id.skz_error_button_retry);
        Button btnOk = (Button) ViewUtils.byId(errorDialog, R.id.skz_error_button_ok);

        // Button visibility starts from the layout and is then adjusted in order, so later steps
        // win.
        if (!allowCancel) {
            btnCancel.setVisibility(View.GONE);
        }

        // OK mode hides retry and shows OK, but the retry check below can make retry visible
        // again, so both can appear.
        if(showOkButton) {
            if(mOkButtonText != null) {
                btnOk.setText(mOkButtonText);
            }
            btnRetry.setVisibility(View.GONE);
            btnOk.setVisibility(View.VISIBLE);
        }

        if (showRetryButton) {
            btnRetry.setVisibility(View.VISIBLE);
        }

        ImageView exclamatoryMark = (ImageView) ViewUtils.byId(errorDialog, R.id.skz_error_exclamatory_image);
        // Picasso loads the bundled drawable scaled to fit the image view; without the flag the
        // view is removed from the layout.
        if(mShowExclamator) {
            Picasso.get().load(R.drawable.exclamatory_mark).fit().into(exclamatoryMark);
        } else {
            exclamatoryMark.setVisibility(View.GONE);
        }

        if (args.containsKey(ARG_TITLE)) {
            errorTitleView.setText(args.getString(ARG_TITLE));
            // ARG_TITLE is stored only for a non-null title, so getString returns a value here; a
            // match swaps the view's id for R.id.Not_Enough_Z.
            if (args.getString(ARG_TITLE).equals(getString(R.string.skz_shoutout_not_enough_z))) {
                errorTitleView.setId(R.id.Not_Enough_Z);
            }
        } else if (args.containsKey(ARG_TITLE_ID)) {
            errorTitleView.setText(args.getInt(ARG_TITLE_ID));
        } else {
            errorTitleView.setVisibility(View.GONE);
        }
        if (args.containsKey(ARG_MESSAGE)) {
            // The message may be null (a server error without one); it then matches nothing.
            errorContentView.setText(args.getString(ARG_MESSAGE));
            // On a match, the root view, not the text view, receives R.id.password_error_modal.
            if (getString(R.string.skz_passwords_do_not_match).equals(args.getString(ARG_MESSAGE))) {
                errorDialog.setId(R.id.password_error_modal);
            }
        } else if (args.containsKey(ARG_MESSAGE_ID)) {
            errorContentView.setText(args.getInt(ARG_MESSAGE_ID));
        }
        if (args.containsKey(ARG_BUTTON)) {
            // A string label changes retry's text but leaves its visibility to the flags above.
            btnRetry.setText(args.getString(ARG_BUTTON));
        } else if (args.containsKey(ARG_BUTTON_ID)) {
            // A resource label turns off the button's text transformation, such as all-caps, and
            // always makes retry visible.
            btnRetry.setTransformationMethod(null);
            btnRetry.setText(args.getInt(ARG_BUTTON_ID));
            btnRetry.setVisibility(View.VISIBLE);
        }

        if (!showCancelButton) {
            btnCancel.setVisibility(View.GONE);
        }

        // this is the retry button!
        btnRetry.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Retry and OK both report a positive click; the listener runs before the dialog
                // is dismissed.
                if (mListener != null) {
                    mListener.onDialogPositiveClick(GeneralAlertDialog.this);
                }
                if (getDialog() != null) {
                    getDialog().dismiss();
                }
            }
        });
        btnCancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    mListener.onDialogNegativeClick(GeneralAlertDialog.this);
                }
                if (getDialog() != null) {
                    getDialog().dismiss();
                }
                // Cleared again because the static flag may have been set for another dialog since
                // this one was built.
                setShowRetryButton(false);
            }
        });

        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mListener != null) {
                    mListener.onDialogPositiveClick(GeneralAlertDialog.this);
                }
                if (getDialog() != null) {
                    getDialog().dismiss();
                }
                setShowRetryButton(false);
            }
        });

        builder.setView(errorDialog);
        AlertDialog dialog = builder.create();
        // Touches outside do not close it, but a back press still cancels it unless the fragment
        // is made non-cancelable.
        dialog.setCanceledOnTouchOutside(false);

        // Retry is a one-shot setting: clearing it here keeps it from carrying into the next
        // dialog built.
        setShowRetryButton(false);
        return dialog;
    }

    /**
     * Must be called before onCreateDialog runs, and the text appears only when showOkButton is
     * set.
     */
    public void setOkButtonText(String okButtonText) {
        mOkButtonText = okButtonText;
    }

    public void show(FragmentManager fm) {
        // isDestroyed guards against adding to a manager whose host is gone; either case only logs
        // a warning.
        if (fm == null || fm.isDestroyed()) {
            ContraUtils.log(GeneralAlertDialog.class.getSimpleName(), "w", "FragmentManager == null, cannot show GeneralAlertDialog!");
        } else {
            // Dismisses any dialog fragment already added under TAG so the new one replaces it.
            final Fragment prev = fm.findFragmentByTag(TAG);
            if (prev != null && prev instanceof DialogFragment) {
                ((DialogFragment) prev).dismiss();
            }
            // commitAllowingStateLoss lets the add go through after the host has saved its state;
            // the transaction is lost if that state is later restored. Any IllegalStateException
            // still raised is logged, and the dialog is not shown.
            try {
                fm.beginTransaction()
                        .add(this, TAG)
                        .commitAllowingStateLoss();
            } catch (IllegalStateException ex) {
                ContraUtils.log(GeneralAlertDialog.class.getSimpleName(), "w", ex, "FragmentManager == null, cannot show GeneralAlertDialog!");
            }
        }
    }

    /**
     * A non-null type sets the message resource and the cancel and OK flags; with a null type the
     * message id stays 0 and those flags keep their earlier values.
     */
    public static GeneralAlertDialog newInstance(RetrofitError error, GeneralAlertDialogType generalAlertDialogType) {
        trackErrorWithAWS(error);
        int errorMessage = 0;

        if (generalAlertDialogType != null) {
            errorMessage = generalAlertDialogType.getErrorMessage();
            allowCancel = generalAlertDialogType.isShowCancel();
            showOkButton = generalAlertDialogType.isShowOk();
        }

        return newInstance(errorMessage);
    }

    public static GeneralAlertDialog newInstance(RetrofitError error, GeneralAlertDialogType generalAlertDialogType, NoticeDialogListener listener) {
        // Sets the static listener before delegating, so it also applies to any later dialog until
        // replaced.
        mListener = listener;
        return newInstance(error, generalAlertDialogType);
    }

    /**
     * Creates a new GeneralAlertDialog with the given string resource arguments applied.
     */
    public static GeneralAlertDialog newInstance(RetrofitError error,
                                                 @StringRes int titleID,
                                                 @StringRes int messageID,
                                                 @StringRes int buttonID) {
        trackErrorWithAWS(error);
        return newInstance(titleID, messageID, buttonID);
    }

    @SuppressLint("ResourceType")
    public static GeneralAlertDialog newInstance(@StringRes int titleID,
                                                 @StringRes int messageID,
                                                 @StringRes int buttonID) {
        GeneralAlertDialog fragment = new GeneralAlertDialog();
        Bundle args = new Bundle();
        fragment.setArguments(args);

        // Ids of 0 or less mean no title or button. The message id is stored unconditionally, and
        // neither the flags nor the image setting change.
        if (titleID > 0) {
            args.putInt(ARG_TITLE_ID, titleID);
        }
        args.putInt(ARG_MESSAGE_ID, messageID);
        if (buttonID > 0) {
            args.putInt(ARG_BUTTON_ID, buttonID);
        }
        return fragment;
    }

    /**
     * Creates a new GeneralAlertDialog with the given string arguments applied.
     */
    public static GeneralAlertDialog newInstance(RetrofitError error,
                                                            String title,
                                                            String message,
                                                            String button) {
        trackErrorWithAWS(error);
        return newInstance(title, message, button);
    }

    public static GeneralAlertDialog newInstance(String title, String message, String button) {
        GeneralAlertDialog fragment = new GeneralAlertDialog();
        Bundle args = new Bundle();
        fragment.setArguments(args);

        // Null title or button strings are left out, so onCreateDialog hides the title and keeps
        // the layout's button text; a null message is still stored.
        if (title != null) {
            args.putString(ARG_TITLE, title);
        }
        args.putString(ARG_MESSAGE, message);
        if (button != null) {
            args.putString(ARG_BUTTON, button);
        }

        return fragment;
    }

    /**
     * Creates a new GeneralAlertDialog with the given message resource applied.
     */
    public static GeneralAlertDialog newInstance(RetrofitError error,
                                                            @StringRes int messageID) {
        trackErrorWithAWS(error);
        return newInstance(messageID);
    }


    public static GeneralAlertDialog newInstance(@StringRes int messageID) {
        GeneralAlertDialog fragment = new GeneralAlertDialog();
        Bundle args = new Bundle();
        fragment.setArguments(args);

        args.putInt(ARG_MESSAGE_ID, messageID);
        // Only the image flag changes; cancel and OK visibility carry over from whichever factory
        // or setter ran last.
        mShowExclamator = true;

        return fragment;
    }

    public static GeneralAlertDialog newInstance(RetrofitError error,
                                                            @StringRes int messageID,
                                                            boolean isCancelAbleToBeClicked,
                                                            boolean isOkAbleToBeClicked) {
        trackErrorWithAWS(error);
        return newInstance(messageID, isCancelAbleToBeClicked, isOkAbleToBeClicked);
    }


    public static GeneralAlertDialog newInstance(@StringRes int messageID,
                                                 boolean isCancelAbleToBeClicked,
                                                 boolean isOkAbleToBeClicked) {
       // Delegates with the exclamation image turned on.
       return newInstance(messageID, isCancelAbleToBeClicked, isOkAbleToBeClicked, true);
    }

    public static GeneralAlertDialog newInstance(RetrofitError error,
                                                 @StringRes int messageID,
                                                 boolean isCancelAbleToBeClicked,
                                                 boolean isOkAbleToBeClicked,
                                                 boolean showExclamationMark) {
        trackErrorWithAWS(error);
        return newInstance(messageID, isCancelAbleToBeClicked, isOkAbleToBeClicked, showExclamationMark);
    }


    public static GeneralAlertDialog newInstance(@StringRes int messageID,
                                                 boolean isCancelAbleToBeClicked,
                                                 boolean isOkAbleToBeClicked,
                                                 boolean showExclamationMark) {
        GeneralAlertDialog fragment = new GeneralAlertDialog();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        // These three static flags configure the next dialog built, whichever instance that is.
        allowCancel = isCancelAbleToBeClicked;
        showOkButton = isOkAbleToBeClicked;

        args.putInt(ARG_MESSAGE_ID, messageID);
        mShowExclamator = showExclamationMark;

        return fragment;
    }

    public static GeneralAlertDialog newInstance(RetrofitError error,
                                                 String message,
                                                 boolean ableToClickCancelButton,
                                                 boolean ableToClickOkayButton) {
        trackErrorWithAWS(error);
        return newInstance(message, ableToClickCancelButton, ableToClickOkayButton);
    }

    public static GeneralAlertDialog newInstance(String message,
                                                 boolean isCancelAbleToBeClicked,
                                                 boolean isOkAbleToBeClicked) {
        GeneralAlertDialog fragment = new GeneralAlertDialog();
        Bundle args = new Bundle();
        fragment.setArguments(args);

        allowCancel = isCancelAbleToBeClicked;
        showOkButton = isOkAbleToBeClicked;

        args.putString(ARG_MESSAGE, message);
        mShowExclamator = true;

        return fragment;
    }

    public static GeneralAlertDialog newInstance(RetrofitError error,
                                                 @StringRes int messageID,
                                                 boolean isCancelAbleToBeClicked,
                                                 boolean retryNeeded,
                                                 NoticeDialogListener listener) {
        trackErrorWithAWS(error);
        return newInstance(messageID, isCancelAbleToBeClicked, retryNeeded, listener);

    }

    public static GeneralAlertDialog newInstance(@StringRes int messageID,
                                                 boolean isCancelAbleToBeClicked,
                                                 boolean retryNeeded,
                                                 NoticeDialogListener listener) {
        GeneralAlertDialog fragment = new GeneralAlertDialog();
        Bundle args = new Bundle();
        fragment.setArguments(args);

        // Neither the OK flag nor the image flag is touched, so both keep earlier values; retry
        // visibility comes from retryNeeded.
        allowCancel = isCancelAbleToBeClicked;
        setShowRetryButton(retryNeeded);
        setListener(listener);

        args.putInt(ARG_MESSAGE_ID, messageID);

        return fragment;
    }

    /**
     *Creates a new instance of errorDialog with the given message
     */
    public static GeneralAlertDialog newInstance(RetrofitError error, String message) {
        ContraUtils.log("***", "e", "error dialog on android triggered");
        trackErrorWithAWS(error);
        return newInstance(message);
    }

    public static GeneralAlertDialog newInstance(String message) {
        GeneralAlertDialog fragment = new GeneralAlertDialog();
        Bundle args = new Bundle();
        fragment.setArguments(args);

        args.putString(ARG_MESSAGE, message);
        // Message-only dialogs always show the exclamation image, and the button flags are
        // unchanged.
        mShowExclamator = true;

        return fragment;
    }
}
