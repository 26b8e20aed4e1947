/*
 * Shows the names of the stored accounts in a list dialog and hands the choice to a callback. The
 * accounts come from AccountAuthController, and their names fill an array in the same order, so
 * the dialog's item index selects the matching account.
 */
package com.lanravo.sso.LanravoAccount;

import android.app.Activity;
import android.app.AlertDialog;

import com.lanravo.sso.AccountAuthController;

import java.util.List;

/**
 * Lets the user pick one of the stored accounts from a list dialog.
 */
public class LanravoAccountPicker {

    /**
     * Receives the picked account, or null when the user picked none.
     */
    public interface AccountPickerHandler {
        void completion(LanravoAccount selected);
    }

    private LanravoAccountPicker() {
    }

    /**
     * Shows the names of the stored accounts. Picking one reports that account; Cancel, Back or a
     * touch outside reports null. With no stored account it reports null at once.
     */
    public static void displayAccountPicker(Activity activity, final AccountPickerHandler handler) {
        final List<LanravoAccount> accounts = AccountAuthController.getInstance(activity).getLanravoAccounts();
        // An empty store skips the dialog and reports null synchronously, before this method
        // returns.
        if (accounts.isEmpty()) {
            handler.completion(null);
            return;
        }
        String[] names = new String[accounts.size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = accounts.get(i).getName();
        }

        // Cancel calls dialog.cancel(), which fires the cancel listener, so every way out without
        // a pick reports null exactly once. An item click dismisses the dialog rather than
        // cancelling it, so a pick is never followed by a null report.
        new AlertDialog.Builder(activity)
                .setItems(names, (dialog, which) -> handler.completion(accounts.get(which)))
                .setNegativeButton(android.R.string.cancel, (dialog, which) -> dialog.cancel())
                .setOnCancelListener(dialog -> handler.completion(null))
                .show();
    }
}
