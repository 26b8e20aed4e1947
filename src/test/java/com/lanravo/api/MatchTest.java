/*
 * Exercises the public match API the way a game would, against the test server. Before each test
 * the SDK is launched, any leftover match is ended, player1 signs in through the welcome screen's
 * fields, and the home activity is built. Matches are started through LanravoModule. The server's
 * stored matches, scores, heartbeats and push tokens are read back under the server's lock, and
 * lists are copied so later writes cannot change what a test inspects. Most tests end their match
 * with abortAndWait, and the waiting helpers rely on the last reported match id stored in
 * preferences.
 */
package com.lanravo.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.widget.EditText;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.lanravo.Lanravo;
import com.lanravo.LanravoApplicationDelegate;
import com.lanravo.LanravoControlCenter;
import com.lanravo.LanravoScoreCallback;
import com.lanravo.R;
import com.lanravo.SdkTestCase;
import com.lanravo.activity.LoadingActivity;
import com.lanravo.activity.WelcomeActivity;
import com.lanravo.activity.home.HomeActivity;
import com.lanravo.context.LanravoContext;
import com.lanravo.model.Match;
import com.lanravo.react.modules.LanravoModule;
import com.lanravo.report.ReportScoreManager;
import com.lanravo.storage.LanravoPreferences;
import com.lanravo.util.LanravoTerminateService;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;

import org.json.JSONException;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;


/**
 * The game-facing match API: cross-platform settings at match start, match queries,
 * score reports, returning to the SDK, heartbeats, metadata events and push tokens, and the rules
 * they rest on (wrong match ids, heartbeat status and interval, the score report queue).
 */
public class MatchTest extends SdkTestCase {
    private Activity game;
    private HomeActivity home;

    /** Launches the SDK, signs player1 in on its screens and opens home, as the game and the player would. */
    @Before
    public void signInAndOpenHome() throws Exception {
        game = Robolectric.buildActivity(Activity.class).setup().get();
        pointSdkAt(server.url());
        // Fails early if the preferences singleton does not see this test's server, because every
        // later SDK call goes through it.
        assertEquals(server.url(), LanravoPreferences.instance(game).getLanravoGameUrl());
        LanravoPreferences.instance(game).clearPrefs();
        Lanravo.setCrossplatformGameId(game, "g1");
        Lanravo.launch(game);
        // The loading screen is built by hand from the intent the game started, and the loop below
        // waits for it to open the next screen.
        LoadingActivity loading = Robolectric.buildActivity(LoadingActivity.class, nextStarted(game)).setup().get();
        Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = nextStarted(loading)) != null);
        // Earlier tests may leave a match or its cached info: end a match as the game would.
        LanravoContext.setCurrentMatch(Lanravo.GSON.fromJson("{\"id\":\"old\"}", Match.class));
        Lanravo.abortMatch(game);
        // Discards the screen the abort started, so later nextStarted calls on the game see only
        // this test's starts.
        nextStarted(game);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class, next[0]).setup().get();
        welcome.findViewById(R.id.welcome_sign_in).performClick();
        // Runs the posted work from the click before the username and password fields are filled
        // in.
        shadowOf(Looper.getMainLooper()).idle();
        ((EditText) welcome.findViewById(R.id.username_field)).setText("player1");
        ((EditText) welcome.findViewById(R.id.password_field)).setText("secret1");
        welcome.findViewById(R.id.sign_in_button).performClick();
        // Sign-in goes through the server, so the screen that welcome starts afterwards is polled
        // for rather than read at once.
        waitFor(() -> (next[0] = nextStarted(welcome)) != null);
        home = Robolectric.buildActivity(HomeActivity.class, next[0]).setup().get();
    }

    private JsonObject startMatch() {
        return startMatch("t1");
    }

    /** Starts a match in the tournament the way the home screen does and returns the server's copy. */
    private JsonObject startMatch(String tournamentId) {
        // The start goes to the server. The current match is set only when the answer arrives,
        // which is what the wait polls for.
        LanravoModule.getInstance().startMatch(tournamentId);
        waitFor(() -> LanravoContext.getCurrentMatch() != null);
        // Returns the server's own record of the match, looked up by id, so tests can compare the
        // seed, players and rules it sent.
        return data("matches").getAsJsonObject(LanravoContext.getCurrentMatch().getId());
    }

    private JsonObject data(String name) {
        synchronized (server) {
            // Returns the live object, not a copy, so a caller that changes it must hold the
            // server lock itself, as the refusal steps below do.
            return server.data().getAsJsonObject(name);
        }
    }

    private JsonArray list(String name) {
        synchronized (server) {
            // deepCopy takes a snapshot, so a test's size checks are not affected by anything the
            // server records later.
            return server.data().getAsJsonArray(name).deepCopy();
        }
    }

    /** Ends the match by aborting it, and waits for the server's answer. */
    private void abortAndWait() {
        // The id is read before aborting because the abort ends the current match.
        String id = LanravoContext.getCurrentMatch().getId();
        Lanravo.abortMatch(game);
        awaitAnswer(id);
    }

    /** Waits until the SDK has the server's answer to the match's report. */
    private void awaitAnswer(String matchId) {
        // Preferences hold the id of the match whose report the server answered last, so a
        // matching id means the report's round trip has finished.
        waitFor(() -> matchId.equals(LanravoPreferences.instance(game).getLastReportedMatchId()));
    }

    /** Gives calls that should not happen time to happen. */
    private static void settle() {
        // A fixed 300 ms of wall time, with waitFor pumping the looper throughout, so any call
        // that should not happen would have time to run before the assertions that follow.
        long end = System.currentTimeMillis() + 300;
        waitFor(() -> System.currentTimeMillis() > end);
    }

    private static void assertOpensHomeWithResults(Intent intent, String matchId) {
        assertEquals(HomeActivity.class.getName(), intent.getComponent().getClassName());
        // Every results intent checked here carries plow_type 123 and the ended match as a
        // parcelable extra.
        assertEquals(123, intent.getIntExtra("plow_type", 0));
        assertEquals(matchId, ((Match) intent.getParcelableExtra("plow_match")).getId());
    }

    /** A score callback that records its outcome. */
    private static final class Outcome implements LanravoScoreCallback {
        boolean ok;
        Exception error;
        /**
         * Counts both outcomes, so a test can wait for any answer and also check that no second
         * callback fired.
         */
        int calls;

        @Override
        public void success() {
            ok = true;
            calls++;
        }

        @Override
        public void failure(Exception e) {
            error = e;
            calls++;
        }
    }

    @Test
    public void crossPlatformSettingsReachTheMatchStart() throws Exception {
        // Registers the game activity as its package's launcher entry, so the SDK can resolve the
        // game's launch intent when the match starts.
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = game.getPackageName();
        info.activityInfo.name = Activity.class.getName();
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(game.getPackageName()), info);
        CordovaBridge delegate = new CordovaBridge();
        Lanravo.setCrossplatformGameOrientation(game, "landscape");
        Lanravo.setCordovaDelegate(game, delegate);
        try {
            String id = startMatch().get("id").getAsString();
            // The home activity, not the game, starts the game's activity, with the start-match
            // and landscape extras set.
            Intent start = shadowOf(home).getNextStartedActivity();
            assertEquals(Activity.class.getName(), start.getComponent().getClassName());
            assertTrue(start.getBooleanExtra("com.lanravo.sdk.START_MATCH", false));
            assertTrue(start.getBooleanExtra("com.lanravo.sdk.LANDSCAPE_GAME_ORIENTATION", false));
            // With a Cordova delegate set, the match JSON, including its id, is also handed to
            // onMatchWillBegin.
            assertTrue(delegate.matchJson.contains("\"id\":\"" + id + "\""));
        } finally {
            // Clearing the delegate and orientation in finally keeps later steps and tests from
            // inheriting them, even when an assertion fails.
            Lanravo.setCordovaDelegate(game, null);
            Lanravo.setCrossplatformGameOrientation(game, null);
        }
        abortAndWait();

        // With the debug host empty, the environment setting chooses the URL: "test" gives the
        // sandbox host and "production" the live host. The debug host is then pointed back at the
        // test server.
        pointSdkAt("");
        Lanravo.setCrossplatformGameEnvironment(game, "test");
        assertEquals("https://sandbox-api.lanravo.example", LanravoPreferences.instance(game).getLanravoGameUrl());
        Lanravo.setCrossplatformGameEnvironment(game, "production");
        assertEquals("https://api.lanravo.example", LanravoPreferences.instance(game).getLanravoGameUrl());
        pointSdkAt(server.url());
    }

    @Test
    public void matchQueriesDescribeTheCurrentMatch() {
        // Before any match starts, nothing is in progress and there is no match player.
        assertFalse(Lanravo.isMatchInProgress());
        assertNull(Lanravo.player(game));
        JsonObject match = startMatch();
        assertTrue(Lanravo.isMatchInProgress());
        assertFalse(Lanravo.isBotMatchInProgress());
        assertEquals(match.get("id").getAsString(), Lanravo.getMatchInfo(game).getId());
        Map<String, String> rules = Lanravo.getMatchRules();
        assertEquals("60", rules.get("time_limit"));
        assertEquals("normal", rules.get("difficulty"));
        // The match seed fixes the random sequence. Two getRandom calls give the same first value,
        // so each call hands back a Random starting from the seed.
        long first = new Random(match.get("seed").getAsLong()).nextLong();
        assertEquals(first, Lanravo.getRandom().nextLong());
        assertEquals(first, Lanravo.getRandom().nextLong());
        JsonObject player = match.getAsJsonArray("players").get(0).getAsJsonObject();
        assertEquals(player.get("id").getAsString(), Lanravo.player(game).getId());
        // getPlayerDetails returns the signed-in user u1, while player returns the first player
        // entry of the match.
        assertEquals("u1", Lanravo.getPlayerDetails(game).getId());
        assertEquals("player1", Lanravo.currentUserDisplayName(game));
        assertEquals("27.2.8", Lanravo.SDKVersionShort());
        abortAndWait();
        assertFalse(Lanravo.isMatchInProgress());
    }

    @Test
    public void swipeAwayAbortsTheMatchAndTheNextOneIsNew() {
        String old = startMatch().get("id").getAsString();
        assertEquals(old, Lanravo.getMatchInfo(game).getId());
        // onTaskRemoved runs when the app's task is removed. It must report the running match to
        // the server as aborted.
        Robolectric.setupService(LanravoTerminateService.class).onTaskRemoved(null);
        waitFor(() -> list("scores").size() == 1);
        assertTrue(list("scores").get(0).getAsJsonObject().get("aborted").getAsBoolean());

        // The second start gets a new id, and getMatchInfo follows it instead of keeping the
        // aborted match.
        String id = startMatch().get("id").getAsString();
        assertEquals(id, Lanravo.getMatchInfo(game).getId());
        Lanravo.displayTournamentResultsWithScore(game, new BigDecimal(8), id);
        assertOpensHomeWithResults(nextStarted(game), id);
        awaitAnswer(id);
        // Index 1 because the abort from the swipe is the first stored score.
        assertEquals(8, list("scores").get(1).getAsJsonObject().get("score").getAsInt());
    }

    @Test
    public void reportScoreReachesServerAndOpensHomeWithResults() {
        String id = startMatch().get("id").getAsString();
        // The form without an id reports for the current match. It ends the match at once and
        // opens the results.
        Lanravo.reportScore(game, new BigDecimal(1234));
        assertOpensHomeWithResults(nextStarted(game), id);
        assertFalse(Lanravo.isMatchInProgress());
        awaitAnswer(id);
        JsonObject score = list("scores").get(0).getAsJsonObject();
        assertEquals(id, score.get("match_id").getAsString());
        assertEquals(1234, score.get("score").getAsInt());
        assertFalse(score.get("aborted").getAsBoolean());
        // The stored JSON of the last report records that it was submitted.
        assertTrue(LanravoPreferences.instance(game).getLastReportedMatchJson().contains("SUBMITTED"));

        id = startMatch().get("id").getAsString();
        Lanravo.abortMatch(game, id);
        assertOpensHomeWithResults(nextStarted(game), id);
        awaitAnswer(id);
        assertTrue(list("scores").get(1).getAsJsonObject().get("aborted").getAsBoolean());
    }

    @Test
    public void botMatchReportsBothScoresOrAnAbort() {
        // Tournament t2 on the test server gives a bot match, as the next assertion checks.
        String id = startMatch("t2").get("id").getAsString();
        assertTrue(Lanravo.isBotMatchInProgress());
        Lanravo.reportScoreForBotMatch(game, new BigDecimal(5), new BigDecimal(9), id);
        assertOpensHomeWithResults(nextStarted(game), id);
        awaitAnswer(id);
        JsonObject score = list("scores").get(0).getAsJsonObject();
        assertEquals(5, score.get("score").getAsInt());
        // The bot's score is stored as score_two next to the player's score.
        assertEquals(9, score.get("score_two").getAsInt());

        id = startMatch("t2").get("id").getAsString();
        Lanravo.abortBotMatch(game, new BigDecimal(3), id);
        assertOpensHomeWithResults(nextStarted(game), id);
        awaitAnswer(id);
        score = list("scores").get(1).getAsJsonObject();
        assertTrue(score.get("aborted").getAsBoolean());
        // An aborted bot match still reports the bot's score.
        assertEquals(3, score.get("score_two").getAsInt());
    }

    @Test
    public void syncedMatchLeadsHomeOnlyOnceTheServerConfirms() {
        String id = startMatch("t3").get("id").getAsString();
        // Removes the intent home used to start the game, leaving only the report's effects to
        // check.
        nextStarted(home); // the game's start
        Lanravo.reportScore(game, new BigDecimal(88), id);
        // For t3, the report does not open home at once; the results screen appears only after the
        // server confirms.
        assertNull(nextStarted(game));
        Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = nextStarted(game)) != null);
        assertEquals(id, LanravoPreferences.instance(game).getLastReportedMatchId());
        assertOpensHomeWithResults(next[0], id);
        assertEquals(88, list("scores").get(0).getAsJsonObject().get("score").getAsInt());

        // The server no longer knows the match: it refuses the score instead of confirming it.
        String refused = startMatch("t3").get("id").getAsString();
        synchronized (server) {
            // Removing the match makes the server refuse the score, so no confirmation arrives and
            // the last reported id stays the earlier one.
            data("matches").remove(refused);
        }
        Lanravo.reportScore(game, new BigDecimal(89), refused);
        waitFor(() -> logged("LANRAVO_CONTROL_CENTER", "SubmitScore for Match Failed") > 0);
        assertEquals(id, LanravoPreferences.instance(game).getLastReportedMatchId());
        // Only the first score is stored.
        assertEquals(1, list("scores").size());
    }

    @Test
    public void syncedMatchScoreCallbackHearsTheServer() {
        String id = startMatch("t3").get("id").getAsString();
        Outcome outcome = new Outcome();
        Lanravo.submitScore(game, new BigDecimal(90), id, outcome);
        waitFor(() -> outcome.calls > 0);
        assertTrue(outcome.ok);
        assertEquals(90, list("scores").get(0).getAsJsonObject().get("score").getAsInt());
    }

    @Test
    public void submitScoreCallsBackThenReturnToLanravoShowsResults() {
        String id = startMatch().get("id").getAsString();
        Outcome outcome = new Outcome();
        Lanravo.submitScore(game, new BigDecimal(77), id, outcome);
        waitFor(() -> outcome.calls > 0);
        assertTrue(outcome.ok);
        assertEquals(77, list("scores").get(0).getAsJsonObject().get("score").getAsInt());
        // submitScore reports without ending the match, which stays in progress until
        // returnToLanravo is called.
        assertTrue(Lanravo.isMatchInProgress());

        // A foreign id returns false and the current id returns true; the count of two shows the
        // tracking event is logged for both calls.
        assertFalse(Lanravo.endReplayRecording("other"));
        assertTrue(Lanravo.endReplayRecording(id));
        assertEquals(2, logged(TRACKER, "Event REPLAY_RECORDING_END "));

        // A wrong id returns false and leaves the match running.
        assertFalse(Lanravo.returnToLanravo(game, "other"));
        assertTrue(Lanravo.isMatchInProgress());
        assertTrue(Lanravo.returnToLanravo(game, id));
        assertOpensHomeWithResults(nextStarted(game), id);
        assertFalse(Lanravo.isMatchInProgress());

        // A call after the match has ended still returns true, but opens home with plow_type 111
        // and logs the not-in-match event.
        assertTrue(Lanravo.returnToLanravo(game, id));
        assertEquals(111, nextStarted(game).getIntExtra("plow_type", 0));
        assertEquals(1, logged(TRACKER, "Event RETURN_TO_LANRAVO_NOT_IN_MATCH "));
    }

    @Test
    public void wrongMatchIdEndsTheMatchWithoutReporting() {
        Outcome outcome = new Outcome();
        // With no current match the callback fails before this returns, since the assertion reads
        // the error without waiting.
        Lanravo.submitScore(game, BigDecimal.ONE, null, outcome);
        assertEquals("No current match", outcome.error.getMessage());

        String id = startMatch().get("id").getAsString();
        // A wrong id still ends the match and opens results for the real one, but the final checks
        // show that nothing reached the server.
        Lanravo.reportScore(game, BigDecimal.ONE, "wrong");
        assertOpensHomeWithResults(nextStarted(game), id);
        assertFalse(Lanravo.isMatchInProgress());

        startMatch();
        Lanravo.submitScore(game, BigDecimal.ONE, "wrong", outcome);
        // The same Outcome is reused, so this failure overwrites the earlier error message.
        assertTrue(outcome.error.getMessage().contains("wrong match id"));
        assertFalse(Lanravo.isMatchInProgress());

        startMatch();
        // A heartbeat with a wrong id also ends the match.
        Lanravo.updatePlayersCurrentScore(game, BigDecimal.ONE, "wrong");
        assertFalse(Lanravo.isMatchInProgress());
        // A heartbeat after the match has ended is dropped, in both forms.
        Lanravo.updatePlayersCurrentScore(game, BigDecimal.ONE, "wrong");
        Lanravo.updatePlayersCurrentScore(game, BigDecimal.ONE);
        settle();
        // After the settle, no score or heartbeat from any of the three matches has been stored.
        assertEquals(0, list("scores").size());
        assertEquals(0, list("heartbeats").size());
    }

    @Test
    public void heartbeatReachesServerOncePerInterval() {
        JsonObject match = startMatch();
        Lanravo.updatePlayersCurrentScore(game, new BigDecimal(10));
        waitFor(() -> list("heartbeats").size() == 1);
        JsonObject heartbeat = list("heartbeats").get(0).getAsJsonObject();
        assertEquals("u1", heartbeat.get("user_id").getAsString());
        assertEquals(match.get("id").getAsString(), heartbeat.get("match_id").getAsString());
        assertEquals(match.getAsJsonArray("players").get(0).getAsJsonObject().get("id").getAsString(),
                heartbeat.get("player_id").getAsString());
        assertEquals(10, heartbeat.get("score").getAsInt());
        // heartbeat.seconds is 30: the next update within it is not sent.
        Lanravo.updatePlayersCurrentScore(game, new BigDecimal(20), match.get("id").getAsString());
        settle();
        assertEquals(1, list("heartbeats").size());
        abortAndWait();
    }

    /** Reloads the server's settings into the SDK, as a new launch would. */
    private void heartbeatSettings(String status, String seconds) {
        synchronized (server) {
            data("settings").addProperty("heartbeat.status", status);
            data("settings").addProperty("heartbeat.seconds", seconds);
        }
        // Reloads the settings from the server. Waiting on heartbeat.status makes sure the new
        // values are stored before the next match starts.
        LanravoControlCenter.get().retryFetchSettings();
        waitFor(() -> status.equals(LanravoPreferences.instance(game).getSetting("heartbeat.status")));
    }

    @Test
    public void heartbeatStatusOffAndCashRules() {
        // With status OFF, no heartbeat is sent.
        heartbeatSettings("OFF", "0");
        startMatch();
        Lanravo.updatePlayersCurrentScore(game, BigDecimal.ONE);
        abortAndWait();

        // With status CASH, a match in a tournament not marked cash sends no heartbeat either, as
        // the empty list below shows.
        heartbeatSettings("CASH", "0");
        startMatch();
        Lanravo.updatePlayersCurrentScore(game, BigDecimal.ONE);
        abortAndWait();
        settle();
        assertEquals(0, list("heartbeats").size());

        synchronized (server) {
            // Marks the first tournament as cash. Both update forms then reach the server, and
            // with seconds set to 0 the second update is not held back by the interval.
            server.data().getAsJsonArray("tournaments").get(0).getAsJsonObject().addProperty("cash", true);
        }
        String id = startMatch().get("id").getAsString();
        Lanravo.updatePlayersCurrentScore(game, BigDecimal.ONE);
        Lanravo.updatePlayersCurrentScore(game, BigDecimal.TEN, id);
        waitFor(() -> list("heartbeats").size() == 2);
        abortAndWait();
    }

    @Test
    public void reportQueueKeepsReportsOnNetworkFailureAndDrops404() throws Exception {
        // The queue is taken from the SDK's component so the test can push pending reports itself.
        ReportScoreManager reports = LanravoApplicationDelegate.getComponent().reportScoreManager();
        String id = startMatch().get("id").getAsString();
        // A closed port makes the submit fail at the network level. The report stays queued and
        // the callback is not called.
        pointSdkAt("http://127.0.0.1:" + closedPort());
        Outcome sent = new Outcome();
        Lanravo.submitScore(game, new BigDecimal(42), id, sent);
        settle();
        assertEquals(0, sent.calls);

        pointSdkAt(server.url());
        waitFor(() -> {
            // Each poll asks the queue to send what it holds, until the callback hears back.
            reports.processPendingReports(game);
            return sent.calls > 0;
        });
        assertTrue(sent.ok);
        assertEquals(42, list("scores").get(0).getAsJsonObject().get("score").getAsInt());

        synchronized (server) {
            data("matches").remove(id);
        }
        Outcome refused = new Outcome();
        Lanravo.submitScore(game, new BigDecimal(43), id, refused);
        waitFor(() -> refused.calls > 0);
        // A 404 for a removed match fails the callback and drops the report. Processing the queue
        // again afterwards neither calls back a second time nor stores another score.
        assertTrue(refused.error.getMessage().contains("HTTP 404"));
        reports.processPendingReports(game);
        settle();
        assertEquals(1, refused.calls);
        assertEquals(1, list("scores").size());
        // A wrong id ends the match without another report.
        Lanravo.abortMatch(game, "ended");
        assertFalse(Lanravo.isMatchInProgress());
    }

    @Test
    public void metadataBecomesATrackedEvent() {
        // Tracker log lines start with "Event ", then the event name and a space. The trailing
        // space keeps longer event names from matching.
        String event = "Event " + Lanravo.SKZ_PUBLISHER_ANALYTICS_EVENT + " ";
        Map<String, Object> metadata = new HashMap<>();
        metadata.put("level", "3");
        metadata.put("lives", 2);
        // The first map is tracked as one event.
        Lanravo.addMetadataForMatchInProgress(metadata, false);
        assertEquals(1, logged(TRACKER, event));
        // A TreeMap with the same entries and a null map both add no event, so the count stays at
        // one.
        Lanravo.addMetadataForMatchInProgress(new TreeMap<>(metadata), false);
        Lanravo.addMetadataForMatchInProgress(null, false);
        assertEquals(1, logged(TRACKER, event));
        // A Unity JSON string is parsed and tracked as a new event.
        Lanravo.addMetadataForUnityMatchInProgress("{\"level\":\"4\"}", true);
        assertEquals(2, logged(TRACKER, event));
        try {
            // Malformed JSON reaches the caller as a JSONException.
            Lanravo.addMetadataForUnityMatchInProgress("{level", true);
            fail("malformed JSON was accepted");
        } catch (Exception e) {
            assertTrue(e instanceof JSONException);
        }
    }

    @Test
    public void registerPushTokenReachesServer() {
        // The server stores the token together with the device UUID from preferences and the
        // signed-in user's id.
        Lanravo.registerPushToken(game, "push-1");
        waitFor(() -> list("push_tokens").size() == 1);
        JsonObject device = list("push_tokens").get(0).getAsJsonObject();
        assertEquals("push-1", device.get("token").getAsString());
        assertEquals(LanravoPreferences.instance(game).getDeviceUUID(), device.get("device_id").getAsString());
        assertEquals("u1", device.get("user_id").getAsString());
    }
}
