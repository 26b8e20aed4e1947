/*
 * Drives one whole match through the SDK under Robolectric. The example game launches the SDK, and
 * the runner follows the chain of started intents through loading, welcome, sign-in and home. It
 * then starts a match on tournament t1, waits for the game to report and return home, and checks
 * the server data. open does each hop by waiting for the started intent and building the activity
 * from it. say writes the runner's lines into the game's LOG, so one log tells the whole run.
 */
package com.lanravo.example;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.widget.EditText;


import com.lanravo.R;
import com.lanravo.SdkTestCase;
import com.lanravo.activity.LoadingActivity;
import com.lanravo.activity.WelcomeActivity;
import com.lanravo.activity.home.HomeActivity;
import com.lanravo.react.modules.LanravoModule;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Runs the example game against the game server stand-in and prints what happened:
 * {@code mvn -q test -Dtest=ExampleRun}. The player's taps are played by this runner.
 */
public class ExampleRun extends SdkTestCase {

    @Test
    public void playOneMatch() {
        // A null stream keeps Robolectric's log output off the console, so only the printed LOG
        // shows.
        org.robolectric.shadows.ShadowLog.stream = null;
        ExampleGameActivity.LOG.setLength(0);
        // Registered before the game is built, so the launcher intent for this package resolves to
        // ExampleGameActivity when the match starts it.
        declareGameActivity();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);

        Activity game = Robolectric.buildActivity(ExampleGameActivity.class).setup().get();
        LoadingActivity loading = open(game, LoadingActivity.class);
        WelcomeActivity welcome = open(loading, WelcomeActivity.class);

        welcome.findViewById(R.id.welcome_sign_in).performClick();
        // Runs what the click posted, so the sign-in fields are ready before they are filled.
        shadowOf(welcome.getMainLooper()).idle();
        ((EditText) welcome.findViewById(R.id.username_field)).setText("player1");
        ((EditText) welcome.findViewById(R.id.password_field)).setText("secret1");
        say("player: signs in as player1");
        welcome.findViewById(R.id.sign_in_button).performClick();
        HomeActivity home = open(welcome, HomeActivity.class);

        say("player: taps play on tournament t1");
        LanravoModule.getInstance().startMatch("t1");
        ExampleGameActivity match = open(home, ExampleGameActivity.class);
        open(match, HomeActivity.class);

        String answer = server.data().getAsJsonArray("scores").get(0).toString();
        say("server: stored " + answer);
        System.out.println(ExampleGameActivity.LOG);
        // Exactly one score must be stored, so a missing or repeated report fails the run.
        assertEquals(1, server.data().getAsJsonArray("scores").size());
    }

    /** The host's manifest names its game activity as the launcher, which the SDK starts for matches. */
    private static void declareGameActivity() {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = RuntimeEnvironment.getApplication().getPackageName();
        info.activityInfo.name = ExampleGameActivity.class.getName();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(info.activityInfo.packageName);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(launcher, info);
    }

    /** Waits until from starts an activity of the given class, then opens it as the system would. */
    private static <T extends Activity> T open(Activity from, Class<T> type) {
        Intent next = waitForStart(from, type);
        say("sdk: opened " + type.getSimpleName());
        return Robolectric.buildActivity(type, next).setup().get();
    }

    private static void say(String line) {
        ExampleGameActivity.LOG.append(line).append('\n');
    }
}
