/*
 * Shows a full-screen sign-in form and, on a successful credential check, finishes the sign-in and
 * moves to the home screen. A button click runs signInWithCredentials, which calls LoginUtil; on
 * success it either opens a deferred friend tournament or fetches the user, whose callback from
 * userCallback caches the user, stores credentials with AccountAuthController and starts
 * HomeActivity. Collaborators are set in onAttach and onCreate, before onCreateView wires the
 * clicks, so they exist whenever a click runs. The first-time-experience state passed to
 * newInstance decides in onDestroyView whether the registered listener is told the view went away.
 */
package com.lanravo.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.lanravo.R;
import com.lanravo.LanravoApplicationDelegate;
import com.lanravo.activity.LanravoGameDetailActivity;
import com.lanravo.activity.WelcomeActivity;
import com.lanravo.activity.home.HomeActivity;
import com.lanravo.api.ApiClient;
import com.lanravo.api.LanravoCallback;
import com.lanravo.api.UserApi;
import com.lanravo.fragment.base.OverlayDialogFragment;
import com.lanravo.fragment.dialog.ForgotLoginDialog;
import com.lanravo.fragment.dialog.GeneralAlertDialog;
import com.lanravo.fragment.dialog.SignInErrorDialog;
import com.lanravo.model.Tournament;
import com.lanravo.model.User;
import com.lanravo.sso.AccountAuthController;
import com.lanravo.storage.LanravoPreferences;
import com.lanravo.storage.LanravoUserPreferences;
import com.lanravo.util.Constants;
import com.lanravo.util.ContraUtils;
import com.lanravo.util.LanravoConstants;
import com.lanravo.util.LoginUtil;
import com.squareup.picasso.Picasso;

import java.util.HashMap;

import retrofit.LanravoError;
import retrofit.client.Response;

public class SignInFragment extends OverlayDialogFragment {

    private final static String TAG = "SignInFragment";

    /**
     * Set in onAttach; used by the sign-in click and the deferred tournament check.
     */
    LoginUtil mLoginUtil;

    UserApi mUserApi;
    LanravoUserPreferences mPrefs;
    private AccountAuthController mAccountController;

    private ApiClient mApi;

    /**
     * Stays null unless setListener is called, in which case onDestroyView may call it.
     */
    OnViewDestroyListener handleSignInScreenBackListener = null;
    /**
     * Name of the first-time-experience state read from the arguments in onCreate; remains null
     * when the fragment was built by show() or with no matching state.
     */
    private String prevState = null;

    public static final String CLEAR_USER_CACHE = "ClearUserCache";

    EditText mUsername;
    EditText mPassword;

    private static final String FTUEStateKey = SignInFragment.class.getClass().getSimpleName() + ".FTUEState";

    /**
     * The button is disabled for the whole request so repeated taps cannot start a second login;
     * only the failure path enables it again, since success leaves this screen.
     */
    private void signInWithCredentials(Button signInBtn, FragmentActivity activity, FragmentManager fragmentManager, View view) {
        String enteredUsername = mUsername.getText().toString();
        String password = mPassword.getText().toString();

        mPrefs.getUser();

        signInBtn.setEnabled(false);

        ContraUtils.log(TAG, "d", "Logging into user from SignInFragment");
        mLoginUtil.loginWithAnonymousArchival(enteredUsername, password, getActivity(), true, false,
                new LanravoCallback<Activity>(activity, false, false) {
                    @Override
                    public void success(Activity activityReturned) {
                        // On success the user is either sent straight to a suggested tournament
                        // or, when none is attached, has the full sign-in completion run through
                        // userCallback.
                        AccountAuthController.getInstance(activity).clearPendingAccount(activity);
                        mLoginUtil.checkDeferredFriendTournament(new LoginUtil.DeferredTournamentCallback() {
                            @Override
                            public void openGameDetail(final Tournament suggestedTournament) {
                                ContraUtils.log(this.getClass().getCanonicalName(), "d",
                                        "Opening the suggested tournament: " + suggestedTournament.toString());
                                HashMap<String, Object> eventProperties = new HashMap<>();
                                eventProperties.put(Constants.EntryPoint, Constants.EntryPoint_Friend);
                                ContraUtils.log(this.getClass().getCanonicalName(), "d",
                                        "trackEventForUser: GAME_DETAIL_VIEW");
                                ContraUtils.log(this.getClass().getCanonicalName(), "d",
                                        "eventProperties: " + eventProperties.toString());
                                LanravoApplicationDelegate.getCognitoTrackManager().setNextEntryPoint(Constants.EntryPoint_Friend);
                                // On this branch getUser is not called, so userCallback's caching,
                                // credential storage and HomeActivity launch do not run here.
                                Intent intent = LanravoGameDetailActivity.createIntent(LanravoApplicationDelegate.getContext(),
                                        suggestedTournament.getGame().getId(),
                                        suggestedTournament);

                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                startActivity(intent);
                            }

                            @Override
                            public void openOnEmpty() {
                                ContraUtils.log(this.getClass().getCanonicalName(), "d",
                                        "No suggested tournament attached to sing-in");
                                mUserApi.getUser(userCallback(activity));
                            }
                        });
                    }

                    @Override
                    public void failure(LanravoError error) {
                        // Shows a generic sign-in error dialog, whatever LanravoError reports.
                        ContraUtils.log(TAG, "d", "Failed to validate credentials, displaying error modal.");
                        SignInErrorDialog.newInstance().show(fragmentManager, "sign_in_error_dialog");
                        signInBtn.setEnabled(true);
                    }
                }
        );
    }

    /**
     * Callback that completes the sign in for a successfully logged in user.
     */
    final LanravoCallback<User> userCallback(final FragmentActivity activity) {
        // Captured when the callback is created, so the failure dialog uses the manager of that
        // moment rather than one looked up after the request returns.
        final FragmentManager fragmentManager = getFragmentManager();
        return new LanravoCallback<User>(activity, false, false) {
            @Override
            public void success(User user) {
                //Track Sign In Success
                LanravoApplicationDelegate.getCognitoTrackManager().trackEvent("SIGN_IN_SUCCESS");
                // Reset should persist flag
                LanravoPreferences.instance(getContext()).setShouldForceSaveAccount(false);
                // Add the user to our caches
                mPrefs.updateUser(user);
                // The check-in result only logs; neither outcome changes the sign-in flow.
                mUserApi.userCheckin(user.getId(), new UserApi.DummyRequest(), new LanravoCallback<Response>(activity){

                    @Override
                    public void failure(LanravoError error) {
                        ContraUtils.log(getClass().getSimpleName(), "e", "getUserCheckin failure");
                    }

                    @Override
                    public void success(Response response) {
                        ContraUtils.log(getClass().getSimpleName(), "i", "getUserCheckin success");
                    }
                });
                // A signing in user already had an account, so skip the onboarding screens
                LanravoUserPreferences.instance(activity).setSeenMainTutorial(true);
                LanravoUserPreferences.instance(activity).setFirstLaunch(false);
                LanravoUserPreferences.instance(activity).setHasSeenFTUE(true);

                // The keyboard, account storage and navigation below run only with a non-null
                // activity; the preference updates above run regardless.
                if (activity != null)
                {
                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);

                    Intent intent = new Intent(activity, HomeActivity.class);
                    intent.putExtra(LanravoConstants.USER_DID_LOGIN, true);

                    //store creds into account manager
                    String password = mPassword.getText().toString();
                    if (mAccountController.isAccountValid(user.getUsername())) {
                        //if general account manager has credentials with this username update the password
                        ContraUtils.log("Account", "i", "Account exists on sign in, update password");
                        mAccountController.updateAccountPassword(user.getUsername(), password);
                    } else {
                        //add this account to the account manager
                        ContraUtils.log("Account", "i", "Account does not exist on sign in, create");
                        mAccountController.addAccount(user, password);
                    }

                    //we need to launch into the app differently if we are coming from welcome
                    if (activity instanceof  WelcomeActivity || activity instanceof HomeActivity) {
                        // When signing in from WelcomeActivity or HomeActivity, that activity is
                        // finished before HomeActivity is started, so the user does not return to
                        // it with back.
                        activity.finish();
                    }
                    startActivity(intent);
                }
            }

            @Override
            public void failure(LanravoError error) {
                final boolean animateInError = false;
                final boolean shouldShowLongToast = true;
                // No entry animation, and the long toast length, for the generic friendly error
                // message.
                GeneralAlertDialog generalAlertDialog = GeneralAlertDialog.newInstance(error, R.string.skz_friendly_error_msg, animateInError, shouldShowLongToast);
                generalAlertDialog.show(fragmentManager);
            }
        };
    }

    /**
     * Stores the enum constant's name as a string under FTUEStateKey; onDestroyView later compares
     * against those strings. A constant with no case leaves the bundle empty, so prevState stays
     * null. prevFragmentState must be non-null, since switching on a null enum throws
     * NullPointerException.
     */
    public static SignInFragment newInstance(FTUEFragment.FTUEState prevFragmentState)
    {
        Bundle bundle = new Bundle();
        switch (prevFragmentState) {
            case INITIALIZED:
                bundle.putString(FTUEStateKey, "INITIALIZED");
                break;
            case SHOWING_SLIDES:
                bundle.putString(FTUEStateKey, "SHOWING_SLIDES");
                break;
            case SHOWING_VIDEO:
                bundle.putString(FTUEStateKey, "SHOWING_VIDEO");
                break;
            case EDITING_AVATAR:
                bundle.putString(FTUEStateKey, "EDITING_AVATAR");
                break;
            case SIGN_IN_EXISTING:
                bundle.putString(FTUEStateKey, "SIGN_IN_EXISTING");
                break;

        }
        SignInFragment signInFragment = new SignInFragment();
        signInFragment.setArguments(bundle);

        return signInFragment;
    }

    /**
     * Builds the fragment with no arguments, so prevState stays null and onDestroyView never
     * notifies a listener for this instance; a null manager makes it do nothing.
     */
    public static void show(FragmentManager fragmentManager) {
        if (fragmentManager != null) {
            SignInFragment signInFragment = new SignInFragment();
            signInFragment.show(fragmentManager, TAG);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Prefs, API and login helper are bound here from the attaching activity so that the click
        // handlers created later can use them.
        mPrefs = LanravoUserPreferences.instance(activity);
        mApi = LanravoApplicationDelegate.getApiClient();
        mUserApi = mApi.user();
        mLoginUtil = LoginUtil.getInstance(activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mAccountController = AccountAuthController.getInstance(getActivity());

        Bundle bundle = getArguments();
        // Keeps prevState null when there are no arguments or no stored state string.
        if (bundle != null && bundle.getString(FTUEStateKey) != null) {
            prevState = bundle.getString(FTUEStateKey);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        final FragmentActivity activity = getActivity();
        final FragmentManager fragmentManager = getFragmentManager();

        // Forces the overlay to full screen before inflating the sign-in layout.
        setFullscreen(true);
        View v = inflater.inflate(R.layout.fragment_sign_in, container, false);


        ImageView bgImg = byId(v, R.id.skz_sign_in_bg);
        Picasso.get().load(R.drawable.bg_app).fit().into(bgImg);

        mUsername = byId(v, R.id.username_field);
        mPassword = byId(v, R.id.password_field);

        Button signInBtn = byId(v, R.id.sign_in_button);
        TextView forgotPassword = byId(v, R.id.sign_in_forgot_password);
        // ORs in the underline flag so the paint's existing flags are kept.
        forgotPassword.getPaint().setFlags(forgotPassword.getPaint().getFlags() | Paint.UNDERLINE_TEXT_FLAG);

        // The activity and fragment manager captured at view creation are the ones used by the
        // login callbacks and error dialogs.
        signInBtn.setOnClickListener(button -> SignInFragment.this.signInWithCredentials(signInBtn, activity, fragmentManager, button));
        forgotPassword.setOnClickListener(textView -> showForgotLoginDialog(fragmentManager, textView));

        // Show keyboard for this screen
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        // SHOW_FORCED keeps the keyboard up even if the user did not tap a field.
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);

        return v;
    }

    @Override
    public void onDestroyView() {
        // Notify the listener unless we came from the video or avatar screens
        if (prevState != null && !prevState.equals("SHOWING_VIDEO") &&
                !prevState.equals("EDITING_AVATAR")) {
            if (handleSignInScreenBackListener != null) {
                handleSignInScreenBackListener.onViewDestroyListener();
            }
        }

        super.onDestroyView();
    }

    /**
     * Sets the listener that is notified when this view is destroyed.
     *
     * @param  l listener to notify
     */
    public void setListener(OnViewDestroyListener l) {
        handleSignInScreenBackListener = l;
    }

    /**
     * A callback interface called when the SignInFragment view is about to be destroyed.
     */
    public interface OnViewDestroyListener {
        public void onViewDestroyListener();
    }

    /**
     * Opens the forgot-login dialog under its own key.
     */
    private static void showForgotLoginDialog(FragmentManager fragmentManager, View view) {
        ForgotLoginDialog forgotLoginDialog = ForgotLoginDialog.newInstance();
        forgotLoginDialog.show(fragmentManager, ForgotLoginDialog.FORGOT_LOGIN_DIALOG_KEY);
    }
}
