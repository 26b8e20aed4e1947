package com.lanravo;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.lanravo.report.ReportScoreManager.ReportListener;
import com.lanravo.activity.LoadingActivity;
import com.lanravo.api.ApiClient;
import com.lanravo.api.UserApi;
import com.lanravo.context.LanravoContext;
import com.lanravo.model.Heartbeat;
import com.lanravo.model.Match;
import com.lanravo.model.MatchInfo;
import com.lanravo.model.Player;
import com.lanravo.model.Tournament;
import com.lanravo.model.User;
import com.lanravo.push.PushRegistrationService;
import com.lanravo.react.modules.LanravoModule;
import com.lanravo.storage.LanravoPreferences;
import com.lanravo.storage.LanravoUserPreferences;
import com.lanravo.util.ContraUtils;
import com.lanravo.util.DateUtils;
import com.lanravo.util.GameSetting;
import com.lanravo.util.ReplayUtil;
import com.lanravo.util.LanravoRandom;
import com.lanravo.util.LanravoRandomUtils;

import io.vokal.soong.Soong;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * The Lanravo class holds static functions to allow publishers to interact with the Lanravo SDK.
 *
 * This is meant to be interacted with in a static fashion for each of the functions listed. You
 * do NOT want to create an instance of this object.
 *
 */
public class Lanravo {

    /**
     * Request code that the host activity's onActivityResult receives when the Lanravo flow ends.
     */
    public static final int START_LANRAVO_CODE = 2455;
    public static final String TAG = "LANRAVO";
    public static final String SKZ_PUBLISHER_ANALYTICS_EVENT = "PUBLISHER_METADATA";

    /**
     * Serializes camelCase fields as snake_case; reportedAt, for example, becomes reported_at.
     */
    public static final Gson GSON = new GsonBuilder()
            .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
            .create();

    public static boolean mIsLanravoActivityInForeground;

    static {
        // Runs once when the class is loaded, before any static method of Lanravo executes.
        Soong.register(Match.class, Player.class);
    }

    /**
     * Static state shared by all callers, with no synchronization. Only finalizeMatch resets it.
     */
    private static MatchInfo mMatchInfo;

    private static HeartbeatPreferences heartbeatPreferences;

    /**
     * Package-private and throwing, so any instantiation fails at runtime.
     */
    Lanravo() {
        throw new RuntimeException("Lanravo is intended to be used statically");
    }

    /**
     * Add metadata about the current match in progress. This allows advanced publishers to track
     * additional data about the game they are in, which is sent as an analytics event. A maximum of
     * ten metadata entries is allowed for each match.
     *
     * @param unstructuredMap the unstructured map of metadata about the match in progress.
     * Each key, value in the map should only be a String.
     * @param isBotSession Is the current session a bot match
     */
    public static void addMetadataForMatchInProgress(Map<?,?> unstructuredMap, boolean isBotSession) {
        Map<String, String> structuredMap = new HashMap<>();
        // Only HashMap instances are accepted. Null or any other Map type sends no event at all.
        if (unstructuredMap != null && unstructuredMap instanceof HashMap) {
            for (Map.Entry entry : unstructuredMap.entrySet()) {
                Object key = entry.getKey();
                Object value = entry.getValue();
                // Non-String keys or values are dropped silently. Because HashMap order is
                // unspecified, which 10 entries survive is unspecified too.
                if (key instanceof String &&
                        value instanceof String &&
                        structuredMap.size() < 10) {
                    structuredMap.put((String)key, (String)value);
                }
            }
            // Sent even if every entry was filtered out, in which case the map is empty.
            LanravoApplicationDelegate.getCognitoTrackManager().trackEvent(SKZ_PUBLISHER_ANALYTICS_EVENT,
                                                                          structuredMap,
                                                                          null,
                                                                          isBotSession);
        }
    }

    /**
     * Add metadata about the current match in progress. This allows advanced publishers to track
     * additional data about the game they are in, which is sent as an analytics event. A maximum of
     * ten metadata entries is allowed for each match.
     *
     * @param metadataJson the metadata about the match in progress, in json form.
     * @param isBotSession Is the current session a bot match
     */
    public static void addMetadataForUnityMatchInProgress(String metadataJson, boolean isBotSession) {
        try {
            HashMap<String, String> map = new HashMap<>();
            JSONObject jObject = new JSONObject(metadataJson);
            Iterator<?> keys = jObject.keys();

            while (keys.hasNext()) {
                String key = (String) keys.next();
                // getString fills the map with String values only, so they pass the type filter in
                // addMetadataForMatchInProgress.
                String value = jObject.getString(key);
                map.put(key, value);
            }
            addMetadataForMatchInProgress(map, isBotSession);

        } catch (Throwable t) {
            // Malformed or null JSON rethrows the JSONException unchecked. The throw keyword only
            // satisfies the compiler, because sneakyThrow never returns.
            throw sneakyThrow(t);
        }
    }

    /**
     * Sets the environment for cross platform game.
     * If it's native development this method will be ignored.
     *
     * @param activity  the initiating activity
     * @param environment (test or production)
     */
    public static void setCrossplatformGameEnvironment(Activity activity, String environment) {
        // instance(activity) is called first so the preferences singleton exists before the static
        // setter uses it.
        LanravoPreferences.instance(activity);
        LanravoPreferences.setCrossplatformGameEnvironment(environment);
    }

    /**
     * Sets the game id for cross platform game.
     * If it is native development this method will be ignored.
     *
     * @param activity  the initiating activity
     * @param gameId  gameId
     */
    public static void setCrossplatformGameId(Activity activity, String gameId) {
        LanravoPreferences.instance(activity);
        LanravoPreferences.setCrossplatformGameId(gameId);
    }

    /**
     * Sets the game orientation for cross platform game.
     * If it's native development this method will be ignored.
     *
     * @param activity  the initiating activity
     * @param orientation the game orientation
     */
    public static void setCrossplatformGameOrientation(Activity activity, String orientation) {
        LanravoPreferences.instance(activity);
        LanravoPreferences.setCrossplatformGameOrientation(orientation);
    }

    /**
     * Sets the delegate for cross platform game.
     * If it's native development this method will be ignored.
     *
     * @param activity  the initiating activity
     * @param delegate the delegate of the cross platform environemnt
     */
    public static void setCordovaDelegate(Activity activity, Object delegate) {
        LanravoPreferences.instance(activity);
        LanravoPreferences.setCordovaDelegate(delegate);
    }

    /**
     * Registers the push token for the instance id
     * @param context the context used for the push token
     * @param instanceID the id used for the push token
     */
    public static void registerPushToken(Context context, String instanceID) {
        PushRegistrationService.register(context, instanceID);
    }

    /**
     * Launches the Lanravo Activity. This is the main entry point into the Lanravo SDK.
     * This should not be called from within a match.
     *
     *
     * @param activity the initiating activity
     */
    public static void launch(Activity activity) {
        Intent intent = new Intent(activity, LoadingActivity.class);
        activity.startActivityForResult(intent, START_LANRAVO_CODE);
        // Called right after startActivityForResult so the fade applies to this transition.
        activity.overridePendingTransition(R.anim.abc_fade_in, R.anim.abc_fade_out);
    }

    /**
     * Reports to the server the scores of an aborted bot match.
     *
     * @param activity the initiating activity
     * @param score the score that should be submitted
     * @param matchId the id of the current match
     */
    public static void abortBotMatch(Activity activity, BigDecimal score, String matchId) {
        // The score travels as returnValue, while reportedScore is null.
        reportScoreForBotMatch(activity, null, score, matchId);
    }

    /**
     * Aborts the current match by reporting a null score.
     */
    public static void abortMatch(Activity activity) {
        reportScore(activity, null);
    }

     /**
     * Reports to the server the scores of a completed match.
     * Does nothing if no match is in progress.
     *
     * @param activity the initiating activity
     * @param score the score that should be submitted
     */
    @Deprecated
    public static void reportScore(@NonNull Activity activity, BigDecimal score) {
        // Without a match this is a no-op, and the listener is never invoked.
        if (LanravoContext.getCurrentMatch() == null) {
            return;
        }
        final LanravoControlCenter sharedInstance = LanravoControlCenter.get();
        sharedInstance.registerActivity(activity);
        sharedInstance.reportScore(activity, score, new ReportListener() {
            @Override
            public void onScoresReported() {
                sharedInstance.launchHome(activity, true, null);
                // finalizeMatch runs after launchHome and cleanUpMatch, so the current match is
                // still set while those two run.
                sharedInstance.cleanUpMatch(activity);
                finalizeMatch();
            }
        });
    }

    /**
     * Reports to the server the scores of a completed bot match.
     * @param activity the initiating activity
     * @param reportedScore the score that should be submitted
     * @param returnValue the second value submitted with the bot match scores
     * @param matchId the id of the current match, used to make sure the score belongs to it
     */
    public static void reportScoreForBotMatch(@NonNull Activity activity, BigDecimal reportedScore,
                                              BigDecimal returnValue, String matchId) {
        if (LanravoContext.getCurrentMatch() == null) {
            return;
        }

        // matchId must be non-null. A mismatch tears down the match and submits nothing.
        if (!matchId.equals(getMatchInfo(activity).getId())) {
            handleMatchIdError(activity, matchId);
            return;
        }

        final LanravoControlCenter sharedInstance = LanravoControlCenter.get();
        sharedInstance.registerActivity(activity);
        sharedInstance.submitMatchScores(activity, reportedScore, returnValue,
                new ReportListener() {
                    @Override
                    public void onScoresReported() {
                        sharedInstance.launchHome(activity, true, null);
                        sharedInstance.cleanUpMatch(activity);
                        finalizeMatch();
                    }
                });
    }

    /**
     * This report score call takes in the match id, that is needed for verification.
     * Reports to the server the scores of a completed match.
     * Does nothing if no match is in progress.
     *
     * @param activity the initiating activity
     * @param score the score that should be submitted
     * @param matchId the match id that is used to verify if the score should be submitted
     *                or not.
     */
    public static void displayTournamentResultsWithScore(@NonNull Activity activity,
                                                         BigDecimal score, String matchId) {
        if (LanravoContext.getCurrentMatch() == null) {
            return;
        }
        if (!matchId.equals(getMatchInfo(activity).getId())) {
            handleMatchIdError(activity, matchId);
            return;
        }

        final LanravoControlCenter sharedInstance = LanravoControlCenter.get();
        sharedInstance.registerActivity(activity);
        sharedInstance.reportScore(activity, score, new ReportListener() {
            @Override
            public void onScoresReported() {
                sharedInstance.launchHome(activity, true, null);
                    sharedInstance.cleanUpMatch(activity);
                    finalizeMatch();
                }
            }
        );
    }

    /**
     * Reports to the server the scores of an aborted match.
     *
     * @param activity the initiating activity
     * @param matchId Id of the match that should be aborted
     */
    public static void abortMatch(Activity activity, String matchId) {
        displayTournamentResultsWithScore(activity, null, matchId);
    }

    /**
     * Same as {@link Lanravo#displayTournamentResultsWithScore(Activity, BigDecimal, String)}.
     *
     * @param activity the initiating activity
     * @param score the score that should be submitted
     * @param matchId the match id that is needed to verify if the score could be submitted.
     */
    @Deprecated
    public static void reportScore(@NonNull Activity activity, BigDecimal score, String matchId) {
        displayTournamentResultsWithScore(activity, score, matchId);
    }

    /**
     * Submits the score of the current match and reports the outcome to the given callback.
     *
     * The callback's failure is called if there is no current match or if the match id does
     * not match the current match.
     *
     * @param activity the initiating activity
     * @param score the score that should be submitted
     * @param matchId the match id that is needed to verify if the score could be submitted.
     * @param lanravoScoreCallback the callback handler when the score is received
     */
    public static void submitScore(@NonNull Activity activity, BigDecimal score, String matchId,
                                   LanravoScoreCallback lanravoScoreCallback) {
        if (LanravoContext.getCurrentMatch() == null) {
            lanravoScoreCallback.failure(new Exception("No current match"));
            return;
        }
        String currentMatchId = getMatchInfo(activity).getId();
        // Unlike displayTournamentResultsWithScore, a null matchId skips the id check. The
        // callback fails before the match is torn down.
        if (matchId != null && !matchId.equals(currentMatchId)) {
            lanravoScoreCallback.failure(new Exception("Fatal: wrong match id, moving to results screen"));
            handleMatchIdError(activity, matchId);
            return;
        }
        final LanravoControlCenter sharedInstance = LanravoControlCenter.get();
        sharedInstance.registerActivity(activity);
        // This listener overrides nothing. The outcome reaches the caller only through
        // lanravoScoreCallback, and this method neither cleans up nor finalizes the match.
        sharedInstance.reportScoreWithCallback(activity, score, new ReportListener() {

        },lanravoScoreCallback);

    }

    /**
     * Returns to Lanravo. If no match is in progress this returns right away; otherwise the
     * match is cleaned up and finalized when the control center accepts the given match id.
     *
     * @return true if Lanravo was returned to, false otherwise
     */
    public static boolean returnToLanravo(@NonNull Activity activity, String matchId) {
        LanravoControlCenter sharedInstance = LanravoControlCenter.get();
        // With no match in progress this only returns home and always reports true.
        if (!isMatchInProgress()) {
            sharedInstance.returnToLanravoOutsideMatch(activity);
            return true;
        }
        if (sharedInstance.returnToMatchResults(activity, matchId)) {
            sharedInstance.cleanUpMatch(activity);
            finalizeMatch();
            return true;
        }
        // The match stays in progress when returnToMatchResults refuses the id.
        return false;
    }

    /**
     * Ends the replay recording if the given match is the last reported match.
     *
     * Generally follow this method up with an invocation to {@link Lanravo#reportScore(Activity, BigDecimal, String)}
     *
     * @return True if the replay was stopped, false otherwise.
     */
    public static boolean endReplayRecording(String matchId) {
        LanravoControlCenter sharedInstance = LanravoControlCenter.get();
        boolean isLastReportedMatch = sharedInstance.isLastReportedMatch(matchId);
        // Tracked whether or not the replay is stopped.
        ReplayUtil.trackReplayEvent(isLastReportedMatch);
        if (isLastReportedMatch){
            ReplayUtil.stopReplay();
            return true;
        } else{
            return false;
        }
    }

    /**
     * Returns a string of the Lanravo SDK version
     *
     * @return Lanravo SDK version
     */
    public static String SDKVersionShort() {
        return BuildConfig.VERSION_NAME;
    }

    /**
     * Returns the display name of the current user.
     *
     * @return The current user's name, or an empty string if there is no user
     */
    public static String currentUserDisplayName(Activity activity) {
        User user = LanravoUserPreferences.instance(activity.getApplicationContext()).getUser();
        return user == null ? "" : user.getUsername();
    }

    /**
     * Returns a LanravoRandom object, previously seeded with the seed associated with
     * the current match.
     *
     * NOTE: Repeated calls to this method will create multiple Random objects, advancing as they go.
     * Be sure to keep a local reference to the Random object and use that.
     *
     * @return The current Random object.
     */
    public static LanravoRandom getRandom() {
        return LanravoRandomUtils.getInstance(LanravoContext.getCurrentMatch()).getRandom();
    }

    /**
     * Returns the rules of the current match, keyed by rule name
     */
    public static Map<String, String> getMatchRules(){
        Map<String, String> map = new HashMap<>();
        // Throws NullPointerException with no current match. When rule names repeat, the last
        // value wins.
        for(Tournament.Rule rule: LanravoContext.getCurrentMatch().getRules()){
            map.put(rule.getName(), rule.getValue());
        }
        return map;
    }

    /**
     * Returns true if Lanravo currently has a valid match
     * @return true or false indicating whether Lanravo has a match
     */
    public static boolean isMatchInProgress() {
        return LanravoContext.getCurrentMatch() != null;
    }

    /**
     * Returns true if Lanravo currently has a valid bot match
     * @return true or false indicating whether Lanravo has a bot match
     */
    public static boolean isBotMatchInProgress() {
        return LanravoContext.getCurrentMatch() != null && LanravoContext.getCurrentMatch().isSyncBotMatch();
    }

    /**
     * Method to return the current user's Player object
     *
     * @param activity The activity calling this method
     *
     * @return The Player object for the current user
     */
    public static Player player(Activity activity) {
        User user = LanravoUserPreferences.instance(activity).getUser();
        if (LanravoContext.getCurrentMatch() != null) {
            // Null whenever no match is in progress, whatever the stored user.
            return LanravoContext.getCurrentMatch().getPlayerByUser(user);
        }
        return null;
    }

    /**
     * Method to return details about the current user
     * @param activity The activity calling this method
     * @return LanravoPlayer containing the details about the current user
     */
    public static LanravoPlayer getPlayerDetails(Activity activity) {
        User user = null;
        try {
            user = (LanravoUserPreferences.instance(activity).getUser());
        } catch (NullPointerException e) {
            ContraUtils.log("Lanravo", "w", "Attempt to getPlayerDetails before Lanravo has initialized");
        }

        return new LanravoPlayer(user);
    }

    /**
     * Updates server with player's current score after expected success sent
     * @param activity The activity calling this method
     * @param score The player's current score on the device
     */
    public static void updatePlayersCurrentScore(Activity activity, BigDecimal score) {
        if (LanravoContext.getCurrentMatch() == null) {
            return;
        }
        if (heartbeatPreferences == null) {
            heartbeatPreferences = new HeartbeatPreferences(activity);
        }

        if (!heartbeatPreferences.enabled) {
            return;
        }

        long currentTime = new Date().getTime();

        if (!heartbeatPreferences.isIntervalElapsed(currentTime)) {
            return;
        }

        ApiClient lanravoApiClient = LanravoApplicationDelegate.getApiClient();

        UserApi.HeartbeatScore body = new UserApi.HeartbeatScore();
        body.score = score;
        body.reportedAt = DateUtils.getPreciseUtcDatetimeAsString();

        LanravoUserPreferences preferences =
                LanravoUserPreferences.instance(activity.getApplicationContext());
        // Requires a stored user and a player for that user in the match; otherwise this throws
        // NullPointerException.
        lanravoApiClient.user().createHeartbeatScore(
                preferences.getUser().getId(),
                LanravoContext.getCurrentMatch().getId(),
                LanravoContext.getCurrentMatch().getPlayerByUser(preferences.getUser()).getId(),
                body,
                new Callback<Heartbeat>() {
                    @Override
                    public void success(Heartbeat heartbeat, Response response) {

                    }

                    @Override
                    public void failure(RetrofitError error) {
                    }
                });

        // Set after the request is only queued, whatever its outcome. The callbacks are empty, so
        // a failed heartbeat is simply skipped until the next interval.
        heartbeatPreferences.lastHeartbeatTime = currentTime;
    }

    /**
     * Updates server with player's current score after expected success sent
     * @param activity The activity calling this method
     * @param score The player's current score on the device
     * @param matchId The match id passed by publisher
     */
    public static void updatePlayersCurrentScore(Activity activity, BigDecimal score, String matchId) {
        if (LanravoContext.getCurrentMatch() == null) {
            return;
        }
        // matchId must be non-null. A mismatch ends the match before any heartbeat settings are
        // read.
        if (!matchId.equals(getMatchInfo(activity).getId())) {
            handleMatchIdError(activity, matchId);
            return;
        }

        if (heartbeatPreferences == null) {
            heartbeatPreferences = new HeartbeatPreferences(activity);
        }

        if (!heartbeatPreferences.enabled) {
            return;
        }

        long currentTime = (new Date()).getTime();

        if (!heartbeatPreferences.isIntervalElapsed(currentTime)) {
            return;
        }

        ApiClient lanravoApiClient = LanravoApplicationDelegate.getApiClient();

        UserApi.HeartbeatScore body = new UserApi.HeartbeatScore();
        body.score = score;
        body.reportedAt = DateUtils.getPreciseUtcDatetimeAsString();

        LanravoUserPreferences preferences =
                LanravoUserPreferences.instance(activity.getApplicationContext());
        lanravoApiClient.user().createHeartbeatScore(
                preferences.getUser().getId(),
                LanravoContext.getCurrentMatch().getId(),
                LanravoContext.getCurrentMatch().getPlayerByUser(preferences.getUser()).getId(),
                body,
                new Callback<Heartbeat>() {
                    @Override
                    public void success(Heartbeat heartbeat, Response response) {

                    }

                    @Override
                    public void failure(RetrofitError error) {
                    }
                });

        // As in the other overload, the timestamp advances even if the request later fails.
        heartbeatPreferences.lastHeartbeatTime = currentTime;
    }

    /**
     * Returns the details of the current match.
     *
     * @param activity The activity calling this method
     *
     * @return The MatchInfo object for the current match
     */
    @Nullable
    public static MatchInfo getMatchInfo(Activity activity) {
        // Built once and cached until finalizeMatch. This requires a current match, since
        // match.getConnectionInfo() is called on it.
        if (mMatchInfo == null) {
            LanravoPreferences lanravoPreferences = LanravoPreferences.instance(activity);
            Tournament tournament = LanravoContext.getCurrentTournament();
            Match match = LanravoContext.getCurrentMatch();
            mMatchInfo = new MatchInfo(tournament, LanravoContext.getCurrentMatch(),
                    match.getConnectionInfo());
        }
        return mMatchInfo;
    }

    /**
     * Returns the JSON encoded details of the current match.
     *
     * @param activity The activity calling this method
     *
     * @return The String representing the current match JSON
     */
    private static String getMatchInfoJsonString(Activity activity) {
        // Uses a plain Gson rather than GSON, so field names keep their Java spelling.
        return new Gson().toJson(getMatchInfo(activity));
    }

    /**
     * Ends the local match without submitting a score: it returns home, cleans up and finalizes,
     * then passes the rejected id to LanravoModule.
     */
    private static void handleMatchIdError(Activity activity, String matchId) {
        LanravoPreferences lanravoPreferences = LanravoPreferences.instance(activity);
        lanravoPreferences.setSuspendHomeActivityState(false);
        final LanravoControlCenter sharedInstance = LanravoControlCenter.get();
        sharedInstance.registerActivity(activity);
        sharedInstance.launchHome(activity, true, null);
        sharedInstance.cleanUpMatch(activity);
        finalizeMatch();
        LanravoModule.handleMatchIdError(matchId);
    }

    /**
     * Clears the per-match static caches so the next match rebuilds its MatchInfo and heartbeat
     * settings from scratch.
     */
    public static void finalizeMatch() {
        LanravoContext.clearCurrentMatch();
        mMatchInfo = null;
        heartbeatPreferences = null;
    }

    // Rethrows any throwable, checked or not, without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased, so the original throwable is thrown unchanged without being
        // declared.
        throw (T) thrown;
    }

    /**
     * Per-match heartbeat throttle. It is built lazily on the first score update and dropped by
     * finalizeMatch, so settings are read once per match.
     */
    private static  class HeartbeatPreferences {
        String status;
        boolean enabled;
        Integer intervalSeconds;
        long lastHeartbeatTime;

        HeartbeatPreferences (Activity activity) {
            LanravoPreferences preferences = LanravoPreferences.instance(activity);
            // A null or unknown status leaves heartbeats enabled. The current tournament is only
            // read when the status is "CASH", so it must be set in that case.
            status = preferences.getSetting(GameSetting.HEARTBEAT_STATUS);
            // "CASH" limits heartbeats to cash tournaments, "OFF" disables them
            enabled = (!"CASH".equals(status) || LanravoContext.getCurrentTournament().isCash())
                      && !"OFF".equals(status);
            // Integer.parseInt throws NumberFormatException on a missing or non-numeric setting,
            // and that exception propagates out of updatePlayersCurrentScore.
            intervalSeconds = Integer.parseInt(
                    preferences.getSetting(GameSetting.HEARTBEAT_SECONDS));
            lastHeartbeatTime = 0;
        }

        boolean isIntervalElapsed (long currentTime) {
            // Reads the static instance rather than this one; the two are the same object, because
            // the constructor is only called to assign heartbeatPreferences. With intervalSeconds
            // 30 the threshold is 30000 ms. Since lastHeartbeatTime starts at 0, the first check
            // passes for any current epoch time.
            return currentTime - heartbeatPreferences.lastHeartbeatTime >= (heartbeatPreferences.intervalSeconds * 1000);
        }
    }
}
