/*
 * Entry screen for signing in. onCreate injects Dagger dependencies, registers on SingletonBus and
 * loads preferences; if the intent lists startup errors, an alert whose button exits the app is
 * all that is shown. Otherwise the storage permission must be granted, or a denial recorded,
 * before checkUserState chooses between the welcome fragment and an SSO prompt built from stored
 * accounts. SSO sign-in goes through loginWithAnonymousArchival, and one of two callbacks decides
 * what follows success or failure: the picker path shows an error dialog on failure, the automatic
 * path falls back to the welcome fragment. onStart and onStop pair background music start and
 * stop, and onStop also unregisters from the bus.
 */
package com.lanravo.activity;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.lanravo.R;
import com.lanravo.LanravoApplicationDelegate;
import com.lanravo.api.SingletonBus;
import com.lanravo.api.LanravoCallback;
import com.lanravo.fragment.SignInFragment;
import com.lanravo.fragment.WelcomeFragment;
import com.lanravo.fragment.dialog.ForgotLoginDialog;
import com.lanravo.fragment.dialog.GeneralAlertDialog;
import com.lanravo.fragment.dialog.ProgressModalDialog;
import com.lanravo.model.User;
import com.lanravo.mopub.mobileads.AdProviderMoPub;
import com.lanravo.sso.AccountAuthController;
import com.lanravo.sso.LanravoAccount.LanravoAccount;
import com.lanravo.sso.LanravoAccount.LanravoAccountPicker;
import com.lanravo.storage.LanravoPreferences;
import com.lanravo.storage.LanravoUserPreferences;
import com.lanravo.util.AppUtils;
import com.lanravo.util.ContraUtils;
import com.lanravo.util.CrashlyticsUtils;
import com.lanravo.util.GameUtils;
import com.lanravo.util.LoginUtil;
import com.lanravo.util.music.LanravoAudioController;

import dagger.BindsInstance;
import dagger.Subcomponent;

import java.lang.annotation.Documented;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;

import javax.inject.Inject;
import javax.inject.Scope;

import retrofit.LanravoError;

public class WelcomeActivity extends PassThroughActivity implements ForgotLoginDialog.ResetPasswordListener, LanravoApplicationDelegate.LanravoComponentInitializer<LanravoApplicationDelegate.AppComponent, WelcomeActivity> {

    public static final String WELCOME_ACTIVITY = "WELCOME_ACTIVITY";
    public static String STARTUP_ERRORS = "lanravo_startup_errors";
    public static String EMULATOR_ERROR = "lanravo_emulator_error";
    public static final String SIGN_IN_EXISTING = "lanravo.sign_in_existing";
    public static final String IS_DIALOG_SHOWED = "IS_DIALOG_SHOWED";
    /**
     * Intent flag read by checkUserState; when true the welcome fragment is shown and no SSO
     * prompt is made.
     */
    public static final String IS_BACK_FROM_FTUE = "IS_BACK_FROM_FTUE";

    private LanravoPreferences globalPref;
    private LanravoAudioController lanravoAudioController;

    private LoginUtil util;
    private LanravoUserPreferences mPref;
    /**
     * Loaded from user preferences in onCreate; null when no user is stored.
     */
    public User mUser;

    /**
     * Volatile so a thread other than the main thread reading isOnDestroyCalled sees the value
     * onDestroy writes.
     */
    private volatile boolean isOnDestroyCalled = false;

    @Inject @NonNull CrashlyticsUtils mCrashlyticsUtils;
    private Component mWelcomeActivityComponent;

    /**
     * A denial is recorded so the next onCreate skips the request and goes straight to
     * checkUserState; sign-in proceeds whether or not access was granted.
     */
    private void onStoragePermissionResult(String requestedPermission, String reportedPermission, boolean isGranted) {
        if (!isGranted) {
            globalPref.setHasDeniedPermission(requestedPermission);
        }

        checkUserState();
    }

    /**
     * A non-null account is signed in with the password AccountAuthController holds for its name;
     * null means no account was picked, so the FTUE flag is cleared and the welcome fragment
     * shown.
     */
    private void handleSelectedAccount(LanravoAccount selectedAccount) {
        if (selectedAccount != null) {
            AccountAuthController aaController = AccountAuthController.getInstance(this);
            String email = selectedAccount.getName();
            String password = aaController.getUserCredential(email);
            loginWithAnonymousArchival(email, password, ssoAccountPickerCallback(this));
        } else { // null object means user didn't select an existing account
            mPref.setSeenFTUE(false);
            setFragment(WelcomeFragment.newInstance(), "SKZ_WELCOME_FRAGMENT");
        }
    }

    private void launchForgotPassword() {
        ForgotLoginDialog dialog = ForgotLoginDialog.newInstance();
        // Cancelling the forgot-password dialog returns the user to the sign-in fragment.
        dialog.setOnCancelRunnable(new Runnable() {
            public void run() {
                setFragment(new SignInFragment(), "SKZ_SIGN_IN_FRAGMENT");
            }
        });

        FragmentManager fm = getSupportFragmentManager();
        dialog.show(fm, ForgotLoginDialog.FORGOT_LOGIN_DIALOG_KEY);


    }

    /**
     * Wraps the caller's callback in a new LanravoCallback bound to this activity and forwards
     * success and failure to it unchanged.
     */
    private void loginWithAnonymousArchival(String email, String password, final LanravoCallback<Activity> postLoginCallback) {
        util.loginWithAnonymousArchival(email, password, this, true, true, new LanravoCallback<Activity>(this, false, false) {
            @Override
            public void success(Activity t) {
                postLoginCallback.success(t);
            }

            @Override
            public void failure(LanravoError lanravoError) {
                postLoginCallback.failure(lanravoError);
            }
        });
    }


    /**
     * Callback for the account-picker path: success waits for checkDeferredFriendTournament to run
     * its Runnable before showing the progress modal and launching home; failure shows a dialog
     * offering forgot-password or a return to sign-in.
     */
    private LanravoCallback<Activity> ssoAccountPickerCallback(final FragmentActivity activity) {
        return new LanravoCallback<Activity>(this, false, false) {
            @Override
            public void success(Activity loggedInActivity) {
                AccountAuthController.getInstance(WelcomeActivity.this);

                util.checkDeferredFriendTournament(new Runnable() {
                    @Override
                    public void run() {
                        ProgressModalDialog.show(getSupportFragmentManager());
                        LoginUtil.launchHomeAfterSignInNoFtue(WelcomeActivity.this, true,
                                false, true);
                    }
                });
            }

            @Override
            public void failure(LanravoError lanravoError) {
                AlertDialog.Builder errorDialog = new AlertDialog.Builder(WelcomeActivity.this)
                        .setTitle(R.string.skz_sign_in_error_title)
                        .setMessage(R.string.skz_sign_in_error_prompt)
                        .setNegativeButton(R.string.skz_sign_in_error_forget, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        launchForgotPassword();
                                    }
                                }
                        ).setPositiveButton(R.string.skz_sign_in_okay, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                setFragment(new SignInFragment(), "SKZ_SIGN_IN_FRAGMENT");
                            }
                        });
                AlertDialog popup = errorDialog.create();

                popup.show();
            }
        };
    }

    /**
     * Callback for the single-account automatic path: success clears the pending account, launches
     * home and refreshes crash-report data; failure shows the welcome fragment with no dialog.
     */
    private LanravoCallback<Activity> ssoAutomaticSignInCallback(final FragmentActivity activity) {

        return new LanravoCallback<Activity>(this, false, false) {
            @Override
            public void success(Activity t) {
                AccountAuthController.getInstance(WelcomeActivity.this).clearPendingAccount(WelcomeActivity.this);

                LoginUtil.launchHomeAfterSignInNoFtue(WelcomeActivity.this, true,
                        false, true);
                mCrashlyticsUtils.updateCrashlyticsData();
            }

            @Override
            public void failure(LanravoError lanravoError) {
                // Failed to log in. Report error
                ContraUtils.log(this.getClass().getSimpleName(), "e", "Welcome failed to login user");
                setFragment(WelcomeFragment.newInstance(), "SKZ_WELCOME_FRAGMENT");
            }
        };
    }

    private void promptSSO(AccountAuthController aaController) {


        // Automatic sign-in needs exactly one stored account outside sandbox; one account in
        // sandbox, or two in production, both go to the picker.
        if (aaController.getAccountCount() == 1 && !globalPref.isSandboxEnvironment()) {
            // Only use automatic account sign-in on production environments
            LanravoAccount account = aaController.getLanravoAccounts().get(0);
            String email = account.getName();
            String password = aaController.getUserCredential(email);
            loginWithAnonymousArchival(email, password, ssoAutomaticSignInCallback(this));
        } else {
            LanravoAccountPicker.displayAccountPicker(this, new LanravoAccountPicker.AccountPickerHandler() {
                @Override
                public void completion(LanravoAccount selectedAccount) {
                    handleSelectedAccount(selectedAccount);
                }
            });
        }
    }

    /**
     * Sign-in callbacks can arrive after destruction, so this is a no-op once the activity is
     * destroyed.
     */
    private void setFragment(Fragment fragment, String tag) {

        if(isDestroyed()){
            return;
        }

        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        // commitAllowingStateLoss lets the swap happen even after state has been saved, instead of
        // throwing; every entry goes onto the back stack under the name "welcome".
        ft.replace(R.id.contents_container, fragment, tag).addToBackStack("welcome").commitAllowingStateLoss();
    }

    // Show the alert if something is missing from the startup
    private void showErrorAlertDialogue(ArrayList<String> errorMessages) {

        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        alertDialog.setTitle(R.string.skz_integration_menu_alert);
        // ArrayList.toString gives "[x, y]"; removing the brackets and turning commas into
        // newlines gives "x" and " y" on separate lines, each later line keeping a leading space.
        alertDialog.setMessage(getString(R.string.skz_integration_menu_failure_dialog) +
            "\n" + errorMessages.toString().replace("[", "").replace("]", "").replace(",", "\n"));

        alertDialog.setPositiveButton(R.string.skz_debug_menu_ok, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            // The only action offered exits the app, since startup cannot continue.
            GameUtils.exitLanravo(WelcomeActivity.this);
          }
        });

        alertDialog.show();

    }


    public boolean isOnDestroyCalled() {
        return isOnDestroyCalled;
    }

    /**
     * Decision order: back from FTUE, then no accounts or SSO already seen, both show the welcome
     * fragment; otherwise SSO is prompted and the flag is set right away, so the prompt is offered
     * at most once even if sign-in fails.
     */
    public void checkUserState() {
        Intent intent = getIntent();
        boolean isBackFromFtue = intent.getBooleanExtra(IS_BACK_FROM_FTUE, false);
        boolean hasSeenFTUESSO = mLanravoUserPreferences.hasSeenFTUESSO();

        // Do not prompt for SSO if:
        //  - Come back from ftue
        //  - Already seen FTUE SSO
        final AccountAuthController aaController = AccountAuthController.getInstance(WelcomeActivity.this, true);
        if (isBackFromFtue) {
            setFragment(WelcomeFragment.newInstance(), "SKZ_WELCOME_FRAGMENT");
        } else if (aaController.getAccountCount() < 1 || hasSeenFTUESSO) {
            setFragment(WelcomeFragment.newInstance(), "SKZ_WELCOME_FRAGMENT");
        } else {
            promptSSO(aaController);
            mLanravoUserPreferences.setHasSeenFTUESSO(true);
        }
    }


    @Override
    public void onBackPressed() {
        // With the sign-in fragment present, back either exits the app or relaunches it, depending
        // on isExitAllowed.
        Fragment signInFragment = getSupportFragmentManager().findFragmentByTag("SKZ_SIGN_IN_FRAGMENT");
        if (signInFragment != null) {
            // Close application
            LanravoPreferences prefs = LanravoPreferences.instance(this);
            if (prefs.isExitAllowed()) {
                GameUtils.exitLanravo(this);
            } else {
                startActivity(new Intent(this, RelaunchActivity.class));
                this.finish();
            }


        } else {
            getSupportFragmentManager().findFragmentByTag("SKZ_FTUE_FRAGMENT");
            // There is no where to go back to. Therefore exit.
            GameUtils.exitLanravoWithDelay(this, 300);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // Injection runs before super.onCreate so mCrashlyticsUtils is set before the base class
        // and the callbacks below can use it.
        LanravoApplicationDelegate.initDagger(this);
        inject(LanravoApplicationDelegate.getComponent(), this);

        super.onCreate(savedInstanceState);

        util = LoginUtil.getInstance(this);

        // Registered here and unregistered in onStop; the pause flag is toggled alongside.
        SingletonBus.INSTANCE.register(this);
        SingletonBus.INSTANCE.setPaused(false);
        mPref = LanravoUserPreferences.instance(this);
        globalPref = LanravoPreferences.instance(this);
        mUser = mPref.getUser();

        lanravoAudioController = LanravoAudioController.getInstance(this);

        // If there were any errors in the startup messages, display them in an alert dialogue and exit
        ArrayList<String> errors = getIntent().getStringArrayListExtra(STARTUP_ERRORS);
        // Returning here skips the permission check and checkUserState, leaving the error alert as
        // the only way out.
        if(errors != null && errors.size() > 0){
            showErrorAlertDialogue(errors);
            return;
        }


        // checkUserState runs now when the permission is held or was denied before; otherwise it
        // runs from onStoragePermissionResult after the user answers.
        if (mPermissions.hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) || globalPref.hasDeniedPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            checkUserState();
        } else {
            mPermissions.requestPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, (reportedPermission, isGranted) -> {
                onStoragePermissionResult(Manifest.permission.WRITE_EXTERNAL_STORAGE, reportedPermission, isGranted);
            });
        }
    }

    @Override
    public void onDestroy() {
        // Set before super.onDestroy so the flag is already true while teardown runs.
        isOnDestroyCalled = true;
        super.onDestroy();
        AdProviderMoPub.onDestroy();
        lanravoAudioController.destroyLanravoBackgroundMusic();
        // Removes the progress modal that the picker path's success callback may have shown.
        ProgressModalDialog.dismiss(getSupportFragmentManager());

    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, so returning to this screen repeats the sandbox warning check.
        AppUtils.warnIfSandbox(this);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Music starts at full music and effects volume each time the activity becomes visible,
        // and onStop stops it.
        lanravoAudioController.playLanravoBackgroundMusic(this);
        lanravoAudioController.setLanravoMusicVolume(1.0f);
        lanravoAudioController.setSFXVolume(1.0f);

    }

    @Override
    public void onStop() {
        super.onStop();

        lanravoAudioController.stopLanravoBackgroundMusic();
        try {
            SingletonBus.INSTANCE.unregister(this);
            SingletonBus.INSTANCE.setPaused(true);
        } catch (Exception e) {
            //might be a Activity that has not called onStart
            e.printStackTrace();
        }
    }

    @Override
    public void resetPasswordRequestSent() {
        // Called through ForgotLoginDialog.ResetPasswordListener once a reset request has been
        // sent; it shows a confirmation alert.
        GeneralAlertDialog dialog = GeneralAlertDialog.newInstance(R.string.skz_password_reset_sent, false, true, false);
        dialog.show(getSupportFragmentManager());
    }

    /* ** DAGGER STUFF BELOW ** */

    @Override
    public void inject(LanravoApplicationDelegate.AppComponent appComponent, WelcomeActivity welcomeActivity) {
        // Binds this activity instance and an empty module into the subcomponent, then injects
        // mCrashlyticsUtils from it.
        mWelcomeActivityComponent = appComponent.welcomeActivityBuilder()
                .welcomeActivity(welcomeActivity)
                .activityModule(new ActivityModule())
                .build();
        mWelcomeActivityComponent.inject(this);
    }

    /**
     * Module that provides dependencies to {@link WelcomeActivity}
     * Should contain all providers related to the Activity
     */
    @dagger.Module
    public class ActivityModule {

    }

    /**
     * Subcomponent scoped to WelcomeActivityScope; its Builder needs the activity instance and the
     * module before build.
     */
    @WelcomeActivityScope
    @Subcomponent(modules = ActivityModule.class)
    public interface Component {

        void inject(WelcomeActivity welcomeActivity);

        @Subcomponent.Builder
        interface Builder {

            @BindsInstance
            Builder welcomeActivity(WelcomeActivity welcomeActivity);

            Builder activityModule(ActivityModule activityModule);

            Component build();
        }
    }


    /**
     * Custom scope for Welcome Activity injections
     */
    @Documented
    @Scope
    @Retention(RetentionPolicy.RUNTIME)
    @interface WelcomeActivityScope {

    }

}
