/*
 * Drives Lanravo.launch from start to finish against the test server. Each launch must start
 * LoadingActivity from the game; the test builds that activity by hand and polls until it starts
 * the next screen. The server's settings answer is steered through entries in its data, and
 * retries are counted from the control center's log. setUpGame clears stored preferences and sets
 * a game id before each test, so every launch begins signed out and configured.
 */
package com.lanravo.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import com.google.gson.JsonParser;
import com.lanravo.Lanravo;
import com.lanravo.LanravoControlCenter;
import com.lanravo.SdkTestCase;
import com.lanravo.activity.AppDisabledActivity;
import com.lanravo.activity.LoadingActivity;
import com.lanravo.activity.WelcomeActivity;
import com.lanravo.activity.home.HomeActivity;
import com.lanravo.storage.LanravoPreferences;


import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;


/**
 * Lanravo.launch and the settings fetch it rests on: welcome or home after the settings,
 * the retries on network failures, and each disabled mode the loading screen opens.
 */
public class LaunchTest extends SdkTestCase {
    private Activity game;

    @Before
    public void setUpGame() throws Exception {
        game = Robolectric.buildActivity(Activity.class).setup().get();
        pointSdkAt(server.url());
        // Clears a signed-in user or settings that earlier tests may have left in the shared
        // preferences singleton.
        LanravoPreferences.instance(game).clearPrefs();
        Lanravo.setCrossplatformGameId(game, "g1");
    }

    /** Launches the SDK and returns the screen that the loading screen opens. */
    private Intent launch() {
        Lanravo.launch(game);
        // nextStarted removes the game's first started intent, and that intent must be for the
        // loading screen.
        Intent loading = nextStarted(game);
        assertEquals(LoadingActivity.class.getName(), loading.getComponent().getClassName());
        LoadingActivity activity = Robolectric.buildActivity(LoadingActivity.class, loading).setup().get();
        Intent[] next = new Intent[1];
        // The assignment inside the lambda keeps the intent once one appears, because nextStarted
        // removes it from the queue.
        waitFor(() -> (next[0] = nextStarted(activity)) != null);
        return next[0];
    }

    private String launchDisabledMode() {
        Intent next = launch();
        assertEquals(AppDisabledActivity.class.getName(), next.getComponent().getClassName());
        return next.getStringExtra(AppDisabledActivity.EXTRA_MODE);
    }

    private void answerSettingsWith(String body) {
        synchronized (server) {
            // Stores the body under settings_error in the server's data. JsonObject.add replaces
            // any earlier body, and the tests below expect the settings call to be answered with
            // it as an error.
            server.data().add("settings_error", JsonParser.parseString(body));
        }
    }

    private static long retries() {
        // Counts the retry messages logged so far in this test. The count only grows, so a later
        // wait compares against a running total.
        return ShadowLog.getLogsForTag("LANRAVO_CONTROL_CENTER").stream()
                .filter(item -> item.msg.startsWith("Settings call failed, retrying")).count();
    }

    @Test
    public void launchOpensWelcomeThenHomeOnceSignedIn() {
        // With no user stored, the loading screen opens welcome. After signIn, the second launch
        // goes to home.
        assertEquals(WelcomeActivity.class.getName(), launch().getComponent().getClassName());
        signIn(game);
        // A listener waiting for the launch requirements hears of them once the settings are stored.
        synchronized (server) {
            // The value changes on the server only, so reading "new" shows the listener ran after
            // the fresh settings were stored and did not see the earlier launch's copy.
            server.data().getAsJsonObject("settings").addProperty("launch.check", "new");
        }
        String[] seen = new String[1];
        LanravoControlCenter.get().addRequirementsListener(() -> seen[0] = LanravoPreferences.instance(game).getSetting("launch.check"));
        assertEquals(HomeActivity.class.getName(), launch().getComponent().getClassName());
        assertEquals("new", seen[0]);
    }

    @Test
    public void settingsErrorsOpenTheMatchingDisabledMode() {
        // A null game id gives INTEGRATION_ERROR, and the extra message names the missing game id.
        // The id is set back before the next launch.
        Lanravo.setCrossplatformGameId(game, null);
        Intent next = launch();
        assertEquals("INTEGRATION_ERROR", next.getStringExtra(AppDisabledActivity.EXTRA_MODE));
        assertTrue(next.getStringExtra(AppDisabledActivity.EXTRA_INTEGRATION_ERROR_MESSAGE).contains("game id"));
        Lanravo.setCrossplatformGameId(game, "g1");

        // A prompt entry of false maps to FORCE_UPDATE_DISABLED, while a named error such as
        // INVALID_DEVICE_TIME maps to a mode of the same name and carries its message.
        answerSettingsWith("[{\"key\":\"out.of.date.prompt\",\"value\":\"false\"}]");
        assertEquals("FORCE_UPDATE_DISABLED", launchDisabledMode());
        // A prompt entry of true enables the app again: a plain 403 then disables this binary.
        answerSettingsWith("[{\"key\":\"out.of.date.prompt\",\"value\":\"true\"}]");
        assertEquals("BINARY_DISABLED_MODE", launchDisabledMode());
        answerSettingsWith("[{\"name\":\"INVALID_DEVICE_TIME\",\"message\":\"Set the clock\"}]");
        next = launch();
        assertEquals("INVALID_DEVICE_TIME", next.getStringExtra(AppDisabledActivity.EXTRA_MODE));
        assertEquals("Set the clock", next.getStringExtra(AppDisabledActivity.EXTRA_SERVER_ERROR_MESSAGE));
        // None of these server answers counts as a network failure, so no retry is logged.
        assertEquals(0, retries());
    }

    @Test
    public void networkFailuresAreRetriedTwiceThenOpenNoNetworkMode() throws Exception {
        // A closed loopback port makes every settings call fail at the network level. The expected
        // result is two logged retries and then NO_NETWORK_MODE.
        pointSdkAt("http://127.0.0.1:" + closedPort());
        assertEquals("NO_NETWORK_MODE", launchDisabledMode());
        assertEquals(2, retries());

        // A retry that reaches the server carries on to the welcome screen.
        Lanravo.launch(game);
        LoadingActivity loading = Robolectric.buildActivity(LoadingActivity.class, nextStarted(game)).setup().get();
        // The third retry message is the first one of this launch, because the count still holds
        // the earlier two. After it appears, the address is switched so a following attempt
        // reaches the server.
        waitFor(() -> retries() == 3);
        pointSdkAt(server.url());
        Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = nextStarted(loading)) != null);
        assertEquals(WelcomeActivity.class.getName(), next[0].getComponent().getClassName());
    }
}
