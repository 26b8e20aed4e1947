/*
 * Gives the screens hosted by HomeActivity a progress modal they can show and hide through
 * ProgressModalDialog, and a title that is empty unless a subclass overrides it.
 */
package com.lanravo.fragment.base;

import androidx.fragment.app.FragmentManager;

import com.lanravo.fragment.dialog.ProgressModalDialog;

/**
 * Base of the screens hosted by HomeActivity.
 */
public class BaseHomeFragment extends BaseLanravoFragment {

    /**
     * The manager from the last successful show call. hideProgressModal falls back to it because
     * getFragmentManager returns null once the fragment is detached, so a request that finishes
     * late can still close the modal.
     */
    private FragmentManager mProgressFragmentManager;

    /**
     * Shows the shared progress modal.
     */
    public void showProgressModal() {
        FragmentManager fm = getFragmentManager();
        if (fm != null) {
            mProgressFragmentManager = fm;
            ProgressModalDialog.show(fm);
        }
    }

    /**
     * Hides the progress modal, also after this fragment was detached.
     */
    public void hideProgressModal() {
        FragmentManager fm = getFragmentManager() != null ? getFragmentManager() : mProgressFragmentManager;
        if (fm != null) {
            ProgressModalDialog.dismiss(fm);
        }
    }

    /**
     * The screen title; subclasses name themselves.
     */
    public String getTitle() {
        // Callers get an empty string here, not null.
        return "";
    }
}
