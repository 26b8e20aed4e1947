/*
 * Robolectric tests that drive WelcomeActivity's first-time intro and the help screen inside
 * HomeActivity. startIntro saves the original settings once, swaps in a copy that configures an
 * ftue_video ad unit and drops intro.video.length, clears the seen-intro flag and presses "get
 * started". restore() puts those settings back, destroys any home and resets the flag and the
 * user. All timing goes through idleFor on the main looper, so slide changes and waits run on
 * Robolectric's clock, not on wall time. The help test waits for the article, then follows the
 * leave dialog to the browser intent.
 */
package com.lanravo.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.lanravo.R;
import com.lanravo.SdkTestCase;
import com.lanravo.activity.WelcomeActivity;
import com.lanravo.activity.home.HomeActivity;
import com.lanravo.fragment.FAQFragment;
import com.lanravo.fragment.FTUEFragment;
import com.lanravo.fragment.SignInFragment;
import com.lanravo.fragment.dialog.GeneralAlertDialog;
import com.lanravo.storage.LanravoPreferences;
import com.lanravo.storage.LanravoUserPreferences;
import com.lanravo.util.LanravoConstants;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * The first-time intro (slides after the ad stand-in gives no fill, avatar pick,
 * sign-in for existing users) and help (support info, subjects, article HTML, leave-app dialog).
 */
public class IntroAndHelpTest extends SdkTestCase {
    /**
     * The settings as first read, saved only once per test. avatarPickUpdatesEachPlayersUser calls
     * startIntro twice, and its second call must not save the already changed map as the original.
     */
    private Map<String, String> mOldSettings;
    private ActivityController<HomeActivity> mHome;

    @After
    public void restore() {
        if (mOldSettings != null) {
            settings(mOldSettings);
        }
        if (mHome != null) {
            mHome.pause().stop().destroy();
        }
        LanravoUserPreferences.instance(RuntimeEnvironment.getApplication()).setHasSeenFTUEIntro(false);
        LanravoUserPreferences.instance(RuntimeEnvironment.getApplication()).updateUser(null);
    }

    /** WelcomeActivity with the intro opened by "get started", an intro ad unit configured. */
    private WelcomeActivity startIntro() {
        // The WRITE_EXTERNAL_STORAGE permission is granted before the activity is built.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        WelcomeActivity activity = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        if (mOldSettings == null) {
            mOldSettings = LanravoPreferences.instance(activity).getSettings();
        }
        // The change is made on a copy, so mOldSettings stays unchanged for restore().
        Map<String, String> withAd = new HashMap<>(mOldSettings);
        withAd.remove("intro.video.length");
        // One ad location, ftue_video, with a single unit u-ftue of type AndroidPhone_portrait.
        withAd.put("ad.units", "[{\"location\":\"ftue_video\",\"ad_units\":[{\"unit\":\"u-ftue\","
                + "\"type\":\"AndroidPhone_portrait\"}]}]");
        settings(withAd);
        // The flag is reset on every call, so each player in the avatar test sees the intro from
        // the start.
        LanravoUserPreferences.instance(activity).setHasSeenFTUEIntro(false);
        activity.findViewById(R.id.welcome_get_started).performClick();
        // Idling runs the work posted by the click before the activity is returned.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    @Test
    public void introSlidesRunToAvatarThenHomeWhenAdNeverFills() {
        WelcomeActivity activity = startIntro();
        FTUEFragment intro = (FTUEFragment) activity.getSupportFragmentManager().findFragmentByTag("SKZ_FTUE_FRAGMENT");
        assertEquals(View.VISIBLE, intro.getView().getVisibility());
        // After 3.5 s on Robolectric's clock the first slide shows, so its page label starts with
        // "1".
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3500));
        TextView page = activity.findViewById(R.id.ftue_slide_page);
        assertTrue(page.getText().toString().startsWith("1"));
        // Three more seconds, 6.5 s in total, bring the second slide.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertTrue(page.getText().toString().startsWith("2"));
        // Seven more seconds, 13.5 s in total, run past the slides. The intro is then marked as
        // seen and the avatar picker can be used.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(7));
        assertTrue(LanravoUserPreferences.instance(activity).hasSeenFTUEIntro());
        activity.findViewById(R.id.pick_avatar_done).performClick();
        // Pressing done starts HomeActivity and finishes the welcome screen.
        Intent home = nextStarted(activity);
        assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void avatarPickUpdatesEachPlayersUser() {
        for (int player = 1; player <= 2; player++) {
            WelcomeActivity activity = startIntro();
            signIn(activity, "player" + player, "secret" + player);
            // Fourteen seconds pass the whole slide run, so the avatar picker is showing.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(14));
            // The child index equals the player number, so player1 picks child 1 and player2 picks
            // child 2, and the two saved avatars differ.
            View choice = ((ViewGroup) activity.findViewById(R.id.pick_avatar_choices)).getChildAt(player);
            choice.performClick();
            activity.findViewById(R.id.pick_avatar_done).performClick();
            // The home starts only after the avatar is saved, so the test polls instead of idling
            // once.
            waitFor(() -> nextStarted(activity) != null);
            // The chosen view's tag holds the avatar URL. It has to match both the stored user and
            // the server's user at index player - 1.
            assertEquals(choice.getTag(), LanravoUserPreferences.instance(activity).getUser().getAvatarUrl());
            JsonObject user = server.data().getAsJsonArray("users").get(player - 1).getAsJsonObject();
            assertEquals(choice.getTag(), user.get("avatar_url").getAsString());
        }
    }

    @Test
    public void introSignInForExistingUserHoldsSlides() {
        WelcomeActivity activity = startIntro();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3500));
        activity.findViewById(R.id.skz_ftue_sign_in_btn).performClick();
        // Fifteen seconds is longer than the 13.5 s slide run, yet no home is started, because the
        // sign-in screen holds the slides.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("SKZ_SIGN_IN_FRAGMENT")
                instanceof SignInFragment);
        assertNull(nextStarted(activity));
        // Closing sign-in starts the intro over: the ad again, then (no fill) the running slides.
        ((SignInFragment) activity.getSupportFragmentManager().findFragmentByTag("SKZ_SIGN_IN_FRAGMENT"))
                .getDialog().onBackPressed();
        // After the sign-in dialog closes, 3.5 s is enough for the intro to show again with the
        // page label reading "2".
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3500));
        FTUEFragment intro = (FTUEFragment) activity.getSupportFragmentManager().findFragmentByTag("SKZ_FTUE_FRAGMENT");
        assertEquals(View.VISIBLE, intro.getView().getVisibility());
        assertTrue(((TextView) activity.findViewById(R.id.ftue_slide_page)).getText().toString().startsWith("2"));
    }

    @Test
    public void helpLoadsSubjectsAndArticleFromServer() {
        // Kept in mHome so restore() destroys this home.
        mHome = Robolectric.buildActivity(HomeActivity.class).setup();
        HomeActivity home = mHome.get();
        // The help screen is opened directly rather than through LanravoModule, and it is added
        // under the FAQ tag.
        home.showDestination(LanravoConstants.FAQ);
        shadowOf(Looper.getMainLooper()).idle();
        FAQFragment faq = (FAQFragment) home.getSupportFragmentManager().findFragmentByTag(LanravoConstants.FAQ);
        WebView body = faq.getView().findViewById(R.id.skz_faq_context_body);
        // The subject list and the article both come from the server, so the test waits for the
        // article before it checks either.
        waitFor(() -> shadowOf(body).getLastLoadDataWithBaseURL() != null);
        Spinner subjects = faq.getView().findViewById(R.id.skz_faq_spinner);
        // Two entries, with "Account" at position 1.
        assertEquals(2, subjects.getAdapter().getCount());
        assertEquals("Account", subjects.getAdapter().getItem(1));
        assertTrue(shadowOf(body).getLastLoadDataWithBaseURL().data.contains("How matches work"));

        // Leaving for the home page asks first, then opens the browser.
        faq.getView().findViewById(R.id.skz_home_page).performClick();
        // Idling commits the leave dialog added by the click.
        shadowOf(Looper.getMainLooper()).idle();
        GeneralAlertDialog leave =
                (GeneralAlertDialog) home.getSupportFragmentManager().findFragmentByTag(GeneralAlertDialog.TAG);
        leave.getDialog().findViewById(R.id.skz_error_button_ok).performClick();
        // Confirming the dialog starts an ACTION_VIEW intent for the skz_home_page_url string.
        Intent browser = nextStarted(home);
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(home.getString(R.string.skz_home_page_url), browser.getDataString());
    }
}
