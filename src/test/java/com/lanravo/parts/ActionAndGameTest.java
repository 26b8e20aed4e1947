/*
 * Tests log out, withdrawal, and starting and leaving matches, with behaviour steered by the
 * host's manifest meta-data. setUp gives the meta-data an empty Bundle for meta() to fill, and
 * tearDown nulls it and clears the current match and the Cordova delegate, so nothing leaks
 * between tests. Most tests build a PassThroughActivity as the SDK screen and act through the
 * React module or GameUtils. They then inspect the next started intent, whether the screen is
 * finishing, and the ENGINE_UTILS log lines that record messages to the Unity engine. The
 * spotlight test wires a React UI manager by hand so touches can be tested against a masked view's
 * cutout.
 */
package com.lanravo.parts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;

import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.NativeViewHierarchyManager;
import com.facebook.react.uimanager.ReactStylesDiffMap;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.UIBlock;
import com.facebook.react.uimanager.UIManagerModule;
import com.facebook.react.uimanager.ViewManagerRegistry;
import com.lanravo.Lanravo;
import com.lanravo.R;
import com.lanravo.SdkTestCase;
import com.lanravo.activity.PassThroughActivity;
import com.lanravo.activity.RelaunchActivity;
import com.lanravo.activity.UnityGameActivity;
import com.lanravo.activity.WelcomeActivity;
import com.lanravo.activity.home.HomeActivity;
import com.lanravo.context.LanravoContext;
import com.lanravo.model.Match;
import com.lanravo.progression.client.ProgressionClient;
import com.lanravo.react.modules.LanravoModule;
import com.lanravo.react.views.SpotlightMaskedView;
import com.lanravo.react.views.SpotlightMaskedViewManager;
import com.lanravo.storage.LanravoPreferences;
import com.lanravo.storage.LanravoUserPreferences;
import com.lanravo.util.GameUtils;
import com.unity3d.player.UnityPlayer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;


/**
 * Log out and the withdraw check; starting and leaving a match (native,
 * Unity and Cordova games, exitLanravo, showProgressionRoom); UnityGameActivity on the engine
 * stand-in; SpotlightMaskedViewManager's props and touch check.
 */
public class ActionAndGameTest extends SdkTestCase {

    /** The host game's activity. */
    public static class GameActivity extends Activity {
    }

    /**
     * With no lanravo_game_activity key, the match goes to UnityGameActivity, which
     * startGameUnityStartsEngineActivityAndTellsEngine relies on.
     */
    @Before
    public void setUp() {
        info().metaData = new Bundle();
    }

    /** The host's manifest meta-data outlives the test: it goes back to none. */
    @After
    public void tearDown() {
        info().metaData = null;
        LanravoContext.clearCurrentMatch();
        Lanravo.setCordovaDelegate(null, null);
    }

    /**
     * Robolectric's mutable ApplicationInfo for com.lanravo. The SDK reads its metaData at call
     * time, so a change between two calls takes effect, as the back-press test shows.
     */
    private static ApplicationInfo info() {
        return shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .getInternalMutablePackageInfo("com.lanravo").applicationInfo;
    }

    private static void meta(String key, String value) {
        info().metaData.putString(key, value);
    }

    private static Activity sdkScreen() {
        return Robolectric.buildActivity(PassThroughActivity.class).setup().get();
    }


    /**
     * startGame takes its match from LanravoContext, so a minimal match m7 on tournament t1 with
     * one player is set first; tearDown clears it.
     */
    private static void startMatch(Activity sdk) {
        LanravoContext.setCurrentMatch(Lanravo.GSON.fromJson("{\"id\":\"m7\",\"tournament\":{\"id\":\"t1\"},"
                + "\"players\":[{\"id\":\"p1\",\"user_id\":\"u1\"}]}", Match.class));
        GameUtils.startGame(sdk);
    }

    /**
     * back counts from the newest ENGINE_UTILS entry, with 0 being the last. The text between the
     * first '.' and the first '(' is returned, so a message of the form A.B(c) yields B. The
     * method throws if fewer than back + 1 entries exist.
     */
    private static String lastEngineMessage(int back) {
        List<ShadowLog.LogItem> sent = ShadowLog.getLogsForTag("ENGINE_UTILS");
        String message = sent.get(sent.size() - 1 - back).msg;
        return message.substring(message.indexOf('.') + 1, message.indexOf('('));
    }

    @Test
    public void logOutClearsUserAndRelaunches() {
        meta("lanravo_allow_exit", "false");
        ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class).setup();
        HomeActivity home = controller.get();
        signIn(home);

        module(home).logOut();
        // Advances the main looper's clock by 1.1 s, so any work the log-out posted with a delay
        // of up to that much has run before the checks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));

        assertNull(LanravoUserPreferences.instance(home).getUser());
        assertNull(LanravoUserPreferences.instance(home).getAccessToken());
        assertNull(LanravoPreferences.instance(home).getCurrentUserId());
        assertEquals(RelaunchActivity.class.getName(), nextStarted(home).getComponent().getClassName());
        assertTrue(home.isFinishing());
        controller.destroy();

        // The intro counts as seen: "get started" goes straight home.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        welcome.findViewById(R.id.welcome_get_started).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(HomeActivity.class.getName(), nextStarted(welcome).getComponent().getClassName());
    }

    @Test
    public void canWithdrawOnlyWithVerifiedEmail() {
        Activity sdk = sdkScreen();
        List<Object> answers = new ArrayList<>();
        signIn(sdk);
        module(sdk).canWithdraw(args -> answers.add(args[0]));

        // Marks the first served user unverified; signing in again loads the changed user, so the
        // answers go true, then false.
        server.data().getAsJsonArray("users").get(0).getAsJsonObject().addProperty("email_verified", false);
        signIn(sdk);
        module(sdk).canWithdraw(args -> answers.add(args[0]));
        assertEquals(List.of(true, false), answers);
    }

    @Test
    public void startGameNativeSendsMatchToGameActivityAndCordova() {
        meta("lanravo_game_activity", GameActivity.class.getName());
        Activity sdk = sdkScreen();
        CordovaBridge bridge = new CordovaBridge();
        Lanravo.setCordovaDelegate(sdk, bridge);

        startMatch(sdk);

        Intent game = nextStarted(sdk);
        assertEquals(GameActivity.class.getName(), game.getComponent().getClassName());
        assertTrue(game.getBooleanExtra("com.lanravo.sdk.START_MATCH", false));
        assertEquals("m7", ((Match) game.getParcelableExtra("com.lanravo.sdk.MATCH_DATA")).getId());
        assertTrue(sdk.isFinishing());
        // The Cordova bridge is only checked to have received something that starts as a JSON
        // object.
        assertTrue(bridge.matchJson.startsWith("{"));
    }

    @Test
    public void startGameUnityStartsEngineActivityAndTellsEngine() throws Exception {
        Activity sdk = sdkScreen();
        startMatch(sdk);

        Intent game = nextStarted(sdk);
        assertEquals(UnityGameActivity.class.getName(), game.getComponent().getClassName());
        // Single task: the next match start goes to the running engine activity's onNewIntent.
        assertEquals(ActivityInfo.LAUNCH_SINGLE_TASK, sdk.getPackageManager().getActivityInfo(game.getComponent(), 0).launchMode);
        assertEquals("m7", ((Match) game.getParcelableExtra("com.lanravo.sdk.MATCH_DATA")).getId());
        // The engine hears OnMatchWillBegin just before LanravoMatchStarted; these are the last
        // two messages sent.
        assertEquals("OnMatchWillBegin", lastEngineMessage(1));
        assertEquals("LanravoMatchStarted", lastEngineMessage(0));
        assertTrue(sdk.isFinishing());
    }

    @Test
    public void exitLanravoByGameKind() {
        // A native game with an exit activity: it starts, the SDK screen finishes, Cordova hears.
        meta("lanravo_game_activity", GameActivity.class.getName());
        // A bare class name is prefixed with the package, so "Exit" becomes com.lanravo.Exit.
        meta("lanravo_exit_activity", "Exit");
        Activity sdk = sdkScreen();
        CordovaBridge bridge = new CordovaBridge();
        Lanravo.setCordovaDelegate(sdk, bridge);
        GameUtils.exitLanravo(sdk);
        Intent exit = nextStarted(sdk);
        assertEquals("com.lanravo.Exit", exit.getComponent().getClassName());
        assertTrue(exit.getBooleanExtra("com.lanravo.sdk.EXIT_MATCH", false));
        assertTrue(sdk.isFinishing());
        assertTrue(bridge.exited);

        // A Unity game that may not exit: the task goes to the back and the engine is told.
        Lanravo.setCordovaDelegate(sdk, null);
        meta("lanravo_game_activity", "");
        meta("lanravo_exit_activity", "");
        meta("lanravo_allow_exit", "false");
        Activity other = sdkScreen();
        // Under these settings the screen stays up, and the engine gets OnLanravoWillExit, then
        // LanravoExited.
        GameUtils.exitLanravo(other);
        assertFalse(other.isFinishing());
        assertEquals("OnLanravoWillExit", lastEngineMessage(1));
        assertEquals("LanravoExited", lastEngineMessage(0));
    }

    @Test
    public void showProgressionRoomOpensRoomActivity() {
        meta("lanravo_game_activity", GameActivity.class.getName());
        meta("lanravo_progression_room_activity", "Room");
        Activity sdk = sdkScreen();
        module(sdk).showProgressionRoom();
        // The module's work is posted to the main looper, so the looper is idled before the
        // started intent is read; "Room" resolves the same way "Exit" does.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("com.lanravo.Room", nextStarted(sdk).getComponent().getClassName());
        assertTrue(sdk.isFinishing());
        assertTrue(ProgressionClient.isTestMode());
    }

    @Test
    public void unityActivityRunsPlayerAndHoldsBack() {
        meta("lanravo_allow_exit", "false");
        ActivityController<UnityGameActivity> controller = Robolectric.buildActivity(UnityGameActivity.class).setup();
        UnityGameActivity game = controller.get();
        // Setup's onCreate registers the activity as UnityPlayer.currentActivity.
        assertSame(game, UnityPlayer.currentActivity);
        // Each back press is weighed against lanravo_allow_exit: false keeps the game open, and
        // true finishes it.
        game.onBackPressed();
        assertFalse(game.isFinishing());
        meta("lanravo_allow_exit", "true");
        game.onBackPressed();
        assertTrue(game.isFinishing());
        controller.destroy();

        // A second copy opened from the launcher on top of the game closes itself.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        ActivityController<UnityGameActivity> second = Robolectric.buildActivity(UnityGameActivity.class, launcher);
        // Must be set before create(), because the launcher-started copy decides in onCreate to
        // finish itself when it isn't the task root.
        shadowOf(second.get()).setIsTaskRoot(false);
        assertTrue(second.create().get().isFinishing());
        second.destroy();
    }

    @Test
    public void spotlightTouchCountsOnlyInsideCutout() {
        Application app = RuntimeEnvironment.getApplication();
        ReactApplicationContext react = new ReactApplicationContext(app);
        NativeViewHierarchyManager views = new NativeViewHierarchyManager(new ViewManagerRegistry(new ArrayList<>()));
        // Runs each UI block at once against the local view hierarchy instead of queueing it, so
        // view lookups by tag are synchronous.
        UIManagerModule uiManager = new UIManagerModule(react, new ArrayList<>(), 0) {
            @Override
            public void addUIBlock(UIBlock block) {
                block.execute(views);
            }
        };
        // Every native-module lookup gets the UI manager; asking for any other module type would
        // throw ClassCastException.
        ThemedReactContext context = new ThemedReactContext(react, app) {
            @Override
            public boolean hasActiveCatalystInstance() {
                return true;
            }

            @Override
            public <T extends NativeModule> T getNativeModule(Class<T> type) {
                return type.cast(uiManager);
            }
        };
        View target = new View(app);
        // The target covers 0 to 100 on both axes and is registered as tag 2, the tag that maskRef
        // points to.
        target.layout(0, 0, 100, 100);
        views.addRootView(2, target);
        SpotlightMaskedViewManager manager = new SpotlightMaskedViewManager();
        SpotlightMaskedView spotlight = manager.createView(context, null, null, null);
        // A right inset of 60 stretches the cutout to x = 160. Of the four taps, (50, 50) and
        // (150, 50) fall inside, (170, 50) is past the right edge and (50, 120) is below the
        // bottom.
        manager.updateProperties(spotlight, new ReactStylesDiffMap(JavaOnlyMap.of("maskRef", 2,
                "showAnimation", false, "insets", JavaOnlyMap.of("right", 60.0))));
        views.addRootView(1, spotlight);

        LanravoModule module = module(sdkScreen());
        List<String> hits = new ArrayList<>();
        for (double[] xy : new double[][] {{50, 50}, {150, 50}, {170, 50}, {50, 120}}) {
            // The callback is only called for a tap inside the cutout, so hits lists the tapped
            // points in order.
            module.onSpotlightMaskTouch(1, JavaOnlyMap.of("x", xy[0], "y", xy[1]), false,
                    args -> hits.add(xy[0] + "," + xy[1]));
        }
        // Tag 0 names no view and the next call gives no y, so neither calls back.
        module.onSpotlightMaskTouch(0, JavaOnlyMap.of("x", 50.0, "y", 50.0), false, args -> hits.add("no view"));
        module.onSpotlightMaskTouch(1, JavaOnlyMap.of("x", 50.0), false, args -> hits.add("no y"));
        assertEquals(List.of("50.0,50.0", "150.0,50.0"), hits);
    }
}
