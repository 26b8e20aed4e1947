/*
 * Signs users in with a password against the server's OAuth token endpoint and stores the returned
 * access token, and optionally the user, in LanravoUserPreferences before telling the caller.
 * Every failure reaches the caller's LanravoCallback as a LanravoError, including a success answer
 * that has no token. One process-wide instance holds the application context for these calls, and
 * launchHomeAfterSignInNoFtue then opens HomeActivity from the calling activity. Both deferred
 * friend tournament checks always take their empty path.
 */
package com.lanravo.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.lanravo.LanravoApplicationDelegate;
import com.lanravo.activity.home.HomeActivity;
import com.lanravo.api.LanravoCallback;
import com.lanravo.api.OAuthApi;
import com.lanravo.model.Tournament;
import com.lanravo.model.User;
import com.lanravo.storage.LanravoUserPreferences;

import retrofit.Callback;
import retrofit.LanravoError;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Signs a user in against the server and opens home afterwards.
 */
public class LoginUtil {

    private static final String TAG = "LoginUtil";

    /**
     * Created once by getInstance and kept for the life of the process.
     */
    private static LoginUtil sInstance;

    private final Context mContext;

    /**
     * Told whether a friend's tournament (kept from an invite or deep link) waits to be opened
     * after sign-in.
     */
    public interface DeferredTournamentCallback {
        /** A tournament is waiting; open its game detail. */
        void openGameDetail(Tournament tournament);

        /** No tournament is waiting. */
        void openOnEmpty();
    }

    private LoginUtil(Context context) {
        mContext = context;
    }

    /**
     * Returns the shared instance, bound to the application context.
     */
    public static synchronized LoginUtil getInstance(Context context) {
        // Only the first call's context is used; later contexts are ignored.
        if (sInstance == null) {
            Context appContext = context.getApplicationContext();
            // The application context is kept so the instance holds no activity; the given context
            // is kept only when that is null.
            sInstance = new LoginUtil(appContext != null ? appContext : context);
        }
        return sInstance;
    }

    /**
     * Signs in with a username or email and a password (POST /oauth/token). On success the access
     * token is stored, then cb.success(activity) runs; on failure cb.failure gets the server's
     * errors.
     *
     * @param cacheUser         store the returned user in LanravoUserPreferences
     * @param fromStoredAccount the credentials came from the account store (the sign-in screen
     *                          saves typed ones itself)
     */
    public void loginWithAnonymousArchival(String usernameOrEmail, final String password, final Activity activity,
                                           final boolean cacheUser, final boolean fromStoredAccount,
                                           final LanravoCallback<Activity> cb) {
        OAuthApi.TokenRequest request = new OAuthApi.TokenRequest();
        request.username = usernameOrEmail;
        request.password = password;

        // The answer arrives later through the Retrofit callback; neither cb method runs before it
        // does.
        LanravoApplicationDelegate.getApiClient().oauth().token(request, new Callback<OAuthApi.TokenResponse>() {
            @Override
            public void success(OAuthApi.TokenResponse tokenResponse, Response response) {
                // A 2xx answer without a token is turned into a failure, so cb.failure stays the
                // only error path.
                if (tokenResponse == null || tokenResponse.accessToken == null) {
                    failure(RetrofitError.unexpectedError(response != null ? response.getUrl() : null,
                            new IllegalStateException("Sign-in answer has no access token")));
                    return;
                }
                LanravoUserPreferences prefs = LanravoUserPreferences.instance(mContext);
                // The token is stored before cb.success runs, so code run from that callback reads
                // the new token.
                prefs.setAccessToken(tokenResponse.accessToken);
                User user = tokenResponse.user;
                // A null user is skipped even when cacheUser is true, leaving any cached user as
                // it was.
                if (cacheUser && user != null) {
                    prefs.updateUser(user);
                }
                ContraUtils.log(TAG, "i", "Signed in");
                cb.success(activity);
            }

            @Override
            public void failure(RetrofitError error) {
                ContraUtils.log(TAG, "w", "Sign-in failed: " + error.getMessage());
                // Errors that are not already a LanravoError are wrapped, so callers always get
                // one error type.
                cb.failure(error instanceof LanravoError ? (LanravoError) error : new LanravoError(error));
            }
        });
    }

    /**
     * Runs onDone once no deferred friend tournament is waiting. Nothing keeps one yet, so it
     * runs at once.
     */
    public void checkDeferredFriendTournament(Runnable onDone) {
        // Runs onDone synchronously on the calling thread.
        if (onDone != null) {
            onDone.run();
        }
    }

    /**
     * Reports a deferred friend tournament to the callback. Nothing keeps one yet, so it calls
     * openOnEmpty().
     */
    public void checkDeferredFriendTournament(DeferredTournamentCallback callback) {
        if (callback != null) {
            callback.openOnEmpty();
        }
    }

    /**
     * Opens home after a sign-in, skipping the first-time intro.
     *
     * @param userDidLogin   sets the "USER_DID_LOGIN" extra for home
     * @param clearTask      starts home in a fresh task, clearing activities below it
     * @param finishActivity finishes the calling activity
     */
    public static void launchHomeAfterSignInNoFtue(Activity activity, boolean userDidLogin, boolean clearTask,
                                                   boolean finishActivity) {
        // A finishing activity is refused like a null one: nothing is started or finished.
        if (activity == null || activity.isFinishing()) {
            ContraUtils.log(TAG, "w", "No activity to launch home from");
            return;
        }
        Intent intent = new Intent(activity, HomeActivity.class);
        if (userDidLogin) {
            intent.putExtra(LanravoConstants.USER_DID_LOGIN, true);
        }
        if (clearTask) {
            // NEW_TASK together with CLEAR_TASK makes home the only activity in its task.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        }
        activity.startActivity(intent);
        if (finishActivity) {
            activity.finish();
        }
    }
}
