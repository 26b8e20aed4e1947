/*
 * A fixed set of alert presets, each pairing a message resource with whether Cancel and OK are
 * shown. HTTP_CONNECTION_ERROR is the only preset and shows OK without Cancel.
 */
package com.lanravo.fragment.dialog;

import androidx.annotation.StringRes;

import com.lanravo.R;

/**
 * Preset kinds of GeneralAlertDialog: the message to show and which buttons it offers.
 */
public enum GeneralAlertDialogType {

    /**
     * A request failed for want of a connection: the no-connection message with only OK.
     */
    HTTP_CONNECTION_ERROR(R.string.skz_no_internet_connection, false, true);

    /**
     * A string resource id, not text; it needs a Context to be resolved.
     */
    @StringRes
    private final int mErrorMessage;
    private final boolean mShowCancel;
    private final boolean mShowOk;

    /**
     * The arguments are in the order message, showCancel, showOk. HTTP_CONNECTION_ERROR passes
     * false and true, so it shows only OK.
     */
    GeneralAlertDialogType(@StringRes int errorMessage, boolean showCancel, boolean showOk) {
        mErrorMessage = errorMessage;
        mShowCancel = showCancel;
        mShowOk = showOk;
    }

    /**
     * The string resource of the message.
     */
    @StringRes
    public int getErrorMessage() {
        return mErrorMessage;
    }

    /**
     * Whether the dialog shows its Cancel button.
     */
    public boolean isShowCancel() {
        return mShowCancel;
    }

    /**
     * Whether the dialog shows OK in place of Retry.
     */
    public boolean isShowOk() {
        return mShowOk;
    }
}
