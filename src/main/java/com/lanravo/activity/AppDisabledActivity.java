/*
 * Shows a blocking screen chosen by the "AppDisabledMode" intent extra and reports how it closed
 * through result codes. onCreate inflates the layout and then takes one of four paths: a
 * binary-disabled dialog, an integration-error alert, a system-time dialog, or an embedded
 * AppDisabledFragment for every other mode value. The fragment's dismiss callback and both alert
 * buttons go through onBackPressed, which sets ON_BACK_PRESSED_RESULT and finishes. Once the
 * system-time dialog has been shown, the next onRestart finishes with SYSTEM_TIME_PROMPT_RESULT
 * instead. In binary-disabled mode, onResume shows the dialog again whenever its tag is no longer
 * found.
 */
package com.lanravo.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.lanravo.R;
import com.lanravo.LanravoControlCenter;
import com.lanravo.fragment.AppDisabledFragment;
import com.lanravo.fragment.dialog.BinaryDisabledDialog;
import com.lanravo.fragment.dialog.GeneralAlertDialog;
import com.lanravo.fragment.dialog.SystemTimeErrorDialog;
import com.lanravo.util.LanravoConstants;

public class AppDisabledActivity extends PassThroughActivity {

    public static final String EXTRA_MODE = "AppDisabledMode";
    public static final String EXTRA_INTEGRATION_ERROR_MESSAGE = "IntegrationErrorMessage";
    public static final String EXTRA_SERVER_ERROR_MESSAGE = "ServerErrorMessage";
    /**
     * Result code set by onBackPressed, so the caller sees it for the fragment dismiss, either
     * alert button and the back key.
     */
    public static final int ON_BACK_PRESSED_RESULT = 1;
    /**
     * Result code set only by onRestart, after the system-time dialog has been shown.
     */
    public static final int SYSTEM_TIME_PROMPT_RESULT = 2;
    public static final int LOADING_OTA_FAILED_REQUEST = 4875;
    private static final String APP_DISABLED_FRAGMENT = "AppDisabledFragment_SettingsFailed";
    private static final String BINARY_DISABLED_FRAGMENT = "BinaryDisabledFragment";
    private static final String SYSTEM_TIME_ERROR_FRAGMENT = "SystemTimeErrorFragment";
    /**
     * Set by showSystemTimePrompt and cleared by onRestart, so only the first restart after the
     * prompt finishes the activity.
     */
    private boolean hasShownSystemTimePrompt = false;

    private void onDisabledScreenDismissed(View view) {
        onBackPressed();
    }

    /**
     * Returns null both when there is no manager and when nothing carries the tag; callers treat
     * either case as "not showing".
     */
    private Fragment getFragment(FragmentManager fragmentManager, String tag) {
        if (fragmentManager != null) {
            return fragmentManager.findFragmentByTag(tag);
        } else {
            return null;
        }
    }

    private void showAppDisabledFragment(String mode) {
        FragmentManager fragmentManager = getSupportFragmentManager();

        if (fragmentManager != null) {
            Fragment fragment = getFragment(fragmentManager, APP_DISABLED_FRAGMENT);
            // Adding only when the tag is absent keeps a fragment already held by the manager (for
            // example one restored after recreation) from being stacked a second time.
            if (fragment == null) {
                fragment = AppDisabledFragment.newInstance(mode, this::onDisabledScreenDismissed);
                fragmentManager.beginTransaction().replace(R.id.contents_container, fragment, APP_DISABLED_FRAGMENT).addToBackStack(APP_DISABLED_FRAGMENT).commit();
            }
        }
    }

    private void showBinaryDisabled() {
        DialogFragment fragment = BinaryDisabledDialog.newInstance();
        fragment.show(getSupportFragmentManager(), BINARY_DISABLED_FRAGMENT);
    }

    private void showIntegrationError(String serverError) {
        GeneralAlertDialog integrationAlertDialog = GeneralAlertDialog.newInstance(getString(R.string.skz_integration_menu_alert), serverError, getString(R.string.skz_ok));
        GeneralAlertDialog.setShowCancelButton(false);
        // Both buttons route to onBackPressed, so either choice closes the activity with
        // ON_BACK_PRESSED_RESULT.
        GeneralAlertDialog.setListener(new GeneralAlertDialog.NoticeDialogListener() {
            @Override
            public void onDialogNegativeClick(DialogFragment dialog) {
                onBackPressed();
            }

            @Override
            public void onDialogPositiveClick(DialogFragment dialog) {
                onBackPressed();
            }
        });
        integrationAlertDialog.show(getSupportFragmentManager());
    }

    private void showSystemTimePrompt(String serverErrorMessage) {
        DialogFragment fragment = SystemTimeErrorDialog.newInstance(serverErrorMessage);
        fragment.show(getSupportFragmentManager(), SYSTEM_TIME_ERROR_FRAGMENT);
        // Set after show so that onRestart can tell the activity is coming back from the time
        // prompt.
        this.hasShownSystemTimePrompt = true;
    }

    @Override
    public void onBackPressed() {
        setResult(AppDisabledActivity.ON_BACK_PRESSED_RESULT, new Intent());
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Assigned before super.onCreate, so the field is already set while the base class's
        // onCreate runs.
        mControlCenter = LanravoControlCenter.get();
        super.onCreate(savedInstanceState);

        setContentView(R.layout.binary_disabled);

        Intent intent = getIntent();
        // The extra is required: a missing value leaves mode null and the equals calls below
        // throw.
        String mode = intent.getStringExtra(EXTRA_MODE);

        // Modes are matched by enum name, so callers must put AppDisabledMode.X.name() in
        // EXTRA_MODE.
        if (mode.equals(LanravoConstants.AppDisabledMode.BINARY_DISABLED_MODE.name())) {
            showBinaryDisabled();
        } else if (mode.equals(LanravoConstants.AppDisabledMode.INTEGRATION_ERROR.name())) {
            String serverError = intent.getStringExtra(EXTRA_INTEGRATION_ERROR_MESSAGE);
            showIntegrationError(serverError);
        } else if (mode.equals(LanravoConstants.AppDisabledMode.INVALID_DEVICE_TIME.name())) {
            String errorMessage = intent.getStringExtra(EXTRA_SERVER_ERROR_MESSAGE);
            showSystemTimePrompt(errorMessage);
        } else {
            // Any unmatched mode string, known or not, is passed unchanged to AppDisabledFragment.
            showAppDisabledFragment(mode);
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // onRestart follows a stop, so this finishes the activity the first time it comes back to
        // the foreground after the time prompt.
        if (hasShownSystemTimePrompt) {
            hasShownSystemTimePrompt = false;
            setResult(AppDisabledActivity.SYSTEM_TIME_PROMPT_RESULT, new Intent());
            finish();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        FragmentManager fragmentManager = getSupportFragmentManager();

        // When the binary-disabled dialog is no longer found on resume (its update button dismisses
        // it), a new instance is shown under the same tag, so the blocker stays up after returning
        // to the foreground.
        Fragment fragment = getFragment(fragmentManager, BINARY_DISABLED_FRAGMENT);
        // The constant is on the left of equals, so an intent without EXTRA_MODE yields false here
        // instead of throwing.
        if (fragment == null && LanravoConstants.AppDisabledMode.BINARY_DISABLED_MODE.name().equals(getIntent().getStringExtra(EXTRA_MODE))) {
            DialogFragment dialogFragment = BinaryDisabledDialog.newInstance();
            dialogFragment.show(getSupportFragmentManager(), BINARY_DISABLED_FRAGMENT);
        }
    }
}
