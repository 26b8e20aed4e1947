/*
 * Drives WelcomeActivity under Robolectric through its sign-in and start-up paths and checks both
 * what appears on screen and the state left in the preferences and on the server. Each test builds
 * the activity with welcome(), which grants the storage permission first, and reaches fragments by
 * tag through tagged(), which drains the main looper before looking. The sign-in tests fill
 * SignInFragment's fields through openSignIn, then use waitFor wherever a result arrives later
 * than the click. signOut runs after every test, so a sign-in stored by one test never carries
 * into the next.
 */
package com.lanravo.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.lanravo.Lanravo;
import com.lanravo.R;
import com.lanravo.SdkTestCase;
import com.lanravo.activity.WelcomeActivity;
import com.lanravo.activity.home.HomeActivity;
import com.lanravo.fragment.SignInFragment;
import com.lanravo.fragment.WelcomeFragment;
import com.lanravo.fragment.dialog.ForgotLoginDialog;
import com.lanravo.fragment.dialog.GeneralAlertDialog;
import com.lanravo.fragment.dialog.SignInErrorDialog;
import com.lanravo.storage.LanravoPreferences;
import com.lanravo.model.User;
import com.lanravo.sso.AccountAuthController;
import com.lanravo.storage.LanravoUserPreferences;

import java.time.Duration;
import java.util.ArrayList;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * WelcomeActivity without a stored account, SignInFragment against the server (right and
 * wrong password), ForgotLoginDialog's reset request, and the welcome screen's start-up branches.
 */
public class SignInTest extends SdkTestCase {

    /**
     * Runs after every test: a successful sign-in stores a user and an access token in
     * LanravoUserPreferences, and both are cleared here so the next test's WelcomeActivity starts
     * signed out.
     */
    @After
    public void signOut() {
        LanravoUserPreferences prefs = LanravoUserPreferences.instance(RuntimeEnvironment.getApplication());
        prefs.updateUser(null);
        prefs.setAccessToken(null);
    }

    /**
     * The permission is granted before setup() so WelcomeActivity does not ask for it;
     * welcomeStartupBranches shows that when it does ask, the welcome fragment only appears after
     * the answer. setup() takes the activity through create, start and resume.
     */
    private static WelcomeActivity welcome(Intent intent) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        return Robolectric.buildActivity(WelcomeActivity.class, intent).setup().get();
    }

    /**
     * idle() runs everything queued on the main looper, so fragment transactions committed by a
     * click or at start-up have been executed before the lookup. The lookup returns null when no
     * fragment has that tag.
     */
    private static Fragment tagged(WelcomeActivity activity, String tag) {
        shadowOf(Looper.getMainLooper()).idle();
        return activity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    /**
     * The click must add SignInFragment under SKZ_SIGN_IN_FRAGMENT; if no fragment has that tag,
     * the cast passes null and getView() throws, which ends the test here.
     */
    private static SignInFragment openSignIn(WelcomeActivity activity, String user, String password) {
        activity.findViewById(R.id.welcome_sign_in).performClick();
        SignInFragment signIn = (SignInFragment) tagged(activity, "SKZ_SIGN_IN_FRAGMENT");
        ((EditText) signIn.getView().findViewById(R.id.username_field)).setText(user);
        ((EditText) signIn.getView().findViewById(R.id.password_field)).setText(password);
        return signIn;
    }

    @Test
    public void signInWithRightPasswordOpensHome() {
        WelcomeActivity activity = welcome(new Intent());
        assertTrue(tagged(activity, "SKZ_WELCOME_FRAGMENT") instanceof WelcomeFragment);
        // The test expects player1 with secret1 to be accepted and to resolve to user id u1.
        SignInFragment signIn = openSignIn(activity, "player1", "secret1");
        signIn.getView().findViewById(R.id.sign_in_button).performClick();
        // A one-element array lets the lambda keep the intent it found, because a lambda can only
        // capture effectively final locals.
        Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = nextStarted(activity)) != null);
        assertEquals(HomeActivity.class.getName(), next[0].getComponent().getClassName());
        assertTrue(next[0].getBooleanExtra("USER_DID_LOGIN", false));
        assertEquals("u1", LanravoUserPreferences.instance(activity).getUser().getId());
        assertTrue(LanravoUserPreferences.instance(activity).hasSeenFTUEIntro());
        // The server's tokens object must hold exactly one entry, so the click caused exactly one
        // granted sign-in.
        assertEquals(1, server.data().getAsJsonObject("tokens").size());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void wrongPasswordShowsSignInError() {
        WelcomeActivity activity = welcome(new Intent());
        SignInFragment signIn = openSignIn(activity, "player1", "wrong");
        signIn.getView().findViewById(R.id.sign_in_button).performClick();
        // Checked straight after the click, before anything waits: the button must be disabled
        // while the request runs and enabled again once the error dialog shows.
        assertFalse(signIn.getView().findViewById(R.id.sign_in_button).isEnabled());
        waitFor(() -> tagged(activity, "sign_in_error_dialog") instanceof SignInErrorDialog);
        assertTrue(signIn.getView().findViewById(R.id.sign_in_button).isEnabled());
        // A wrong password must start no activity and leave no access token stored.
        assertNull(nextStarted(activity));
        assertNull(LanravoUserPreferences.instance(activity).getAccessToken());
    }

    @Test
    public void forgotLoginSendsResetToServer() {
        WelcomeActivity activity = welcome(new Intent());
        // The forgot-login path needs no credentials from the form, so both fields are left empty.
        SignInFragment signIn = openSignIn(activity, "", "");
        signIn.getView().findViewById(R.id.sign_in_forgot_password).performClick();
        ForgotLoginDialog forgot = (ForgotLoginDialog) tagged(activity, "forgot_login_dialog");
        AlertDialog dialog = (AlertDialog) forgot.getDialog();
        // Blank input is refused and the dialog stays.
        ((EditText) dialog.findViewById(R.id.username)).setText("  ");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(dialog.isShowing());
        ((EditText) dialog.findViewById(R.id.username)).setText("player1@lanravo.example");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The reset request must reach the server, which resolves the typed email to user u1.
        waitFor(() -> server.data().getAsJsonArray("password_resets").size() == 1);
        assertEquals("u1", server.data().getAsJsonArray("password_resets").get(0)
                .getAsJsonObject().get("user_id").getAsString());
        // WelcomeActivity hears of it and confirms with an alert.
        waitFor(() -> tagged(activity, GeneralAlertDialog.TAG) != null);
    }

    @Test
    public void welcomeStartupBranches() {
        // Start-up errors: an alert lists them and no screen is shown.
        ArrayList<String> errors = new ArrayList<>();
        errors.add("missing game id");
        WelcomeActivity failed = welcome(new Intent().putStringArrayListExtra(WelcomeActivity.STARTUP_ERRORS, errors));
        assertNull(tagged(failed, "SKZ_WELCOME_FRAGMENT"));
        // getLatestAlertDialog() returns the last AlertDialog shown, so this checks that the
        // start-up alert's message includes the listed error.
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("missing game id"));

        // Storage permission asked and denied: the denial is kept and the welcome screen shows.
        LanravoPreferences.instance(failed).clearPrefs();
        // With the stored preferences cleared and the permission denied, the next WelcomeActivity
        // must request the permission instead of showing the welcome fragment.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Built directly rather than through welcome(), which would grant the permission again.
        WelcomeActivity asked = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        assertNull(tagged(asked, "SKZ_WELCOME_FRAGMENT"));
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                shadowOf(asked).getLastRequestedPermission().requestedPermissions[0]);
        // Robolectric only records permission requests and never answers them, so the test
        // delivers the denial itself; the request code passed is 0.
        asked.onRequestPermissionsResult(0, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[] {PackageManager.PERMISSION_DENIED});
        assertTrue(LanravoPreferences.instance(asked).hasDeniedPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE));
        assertTrue(tagged(asked, "SKZ_WELCOME_FRAGMENT") instanceof WelcomeFragment);

        // Stored accounts, the picker declined: the intro counts as unseen, so it plays.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The loop builds each user's JSON from its id; for example, id "2" gives
        // {"id":"u2","username":"player2"}, which is parsed with Lanravo.GSON.
        AccountAuthController accounts = AccountAuthController.getInstance(asked, true);
        for (String id : new String[] {"1", "2"}) {
            accounts.addAccount(Lanravo.GSON.fromJson("{\"id\":\"u" + id + "\",\"username\":\"player" + id + "\"}", User.class), "x");
        }
        // The intro is marked as seen here, so the false read after the picker is cancelled shows
        // that declining reset the flag.
        LanravoUserPreferences.instance(asked).setHasSeenFTUESSO(false);
        LanravoUserPreferences.instance(asked).setHasSeenFTUEIntro(true);
        WelcomeActivity declined = welcome(new Intent());
        // Cancelling the latest alert stands for declining the account picker; idle() then runs
        // the handling the cancel queued on the main looper.
        ShadowAlertDialog.getLatestAlertDialog().cancel();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(LanravoUserPreferences.instance(declined).hasSeenFTUEIntro());
        tagged(declined, "SKZ_WELCOME_FRAGMENT").getView().findViewById(R.id.welcome_get_started).performClick();
        // Runs the main-looper tasks scheduled up to 3.5 seconds ahead, such as delayed posts
        // after the Get started click, so the first intro slide has appeared.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3500));
        assertTrue(((TextView) declined.findViewById(R.id.ftue_slide_page)).getText().toString().startsWith("1"));
    }
}
