/*
 * Keeps one process-wide control center that fetches server settings at start-up, tells setup
 * listeners and the game whether the SDK can launch matches, and routes match score reports.
 * initialize injects dependencies, checks the integration, then fetches settings. Success stores
 * them and sets initialized. A network failure is retried up to twice; any other failure reports
 * an AppDisabledMode. Scores branch on the current match's sync type: for Lanravo-synced matches,
 * results are held back, rechecked every 500 ms, until ReportScoreManager confirms the report, and
 * then sent as JSON to the React Native layer. create must run before get or initialize, and
 * initialize must run before any injected field is used.
 */
package com.lanravo;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.lanravo.report.ReportScoreManager;
import com.lanravo.activity.home.HomeActivity;
import com.lanravo.api.LanravoApi;
import com.lanravo.context.LanravoContext;
import com.lanravo.fragment.dialog.GeneralAlertDialog;
import com.lanravo.model.Match;
import com.lanravo.model.SettingCell;
import com.lanravo.model.Tournament;
import com.lanravo.model.User;
import com.lanravo.mopub.mobileads.AdProviderMoPub;
import com.lanravo.progression.client.ProgressionClient;
import com.lanravo.push.PushRouter;
import com.lanravo.push.local.LocalNotificationReceiver;
import com.lanravo.react.LanravoReactNativeController;
import com.lanravo.storage.PreferencesManager;
import com.lanravo.storage.LanravoUserPreferences;
import com.lanravo.sync.YojimboSyncBridge;
import com.lanravo.util.AbortObserver;
import com.lanravo.util.ContraUtils;
import com.lanravo.util.DeviceUtils;
import com.lanravo.util.IntegrationVerification;
import com.lanravo.util.ReplayUtil;
import com.lanravo.util.LanravoConstants;
import com.lanravo.util.deeplink.DeepLinkUtil;

import dagger.BindsInstance;
import dagger.Subcomponent;

import java.io.IOException;
import java.io.InputStream;
import java.lang.annotation.Documented;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Scanner;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Provider;
import javax.inject.Scope;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;
import retrofit.mime.TypedInput;

/**
 * A Singleton Manager Class that allows game developer to configure the Lanravo SDK.
 */
public final class LanravoControlCenter
        implements LanravoApplicationDelegate.LanravoComponentInitializer<LanravoApplicationDelegate.AppComponent, LanravoControlCenter> {

    /**
     * Log tag passed to every ContraUtils.log call here.
     */
    private static final String TAG = "LANRAVO_CONTROL_CENTER";
    /**
     * Polling interval, used both by scheduleScoreRetry and by notifyReportResult while it waits
     * for scoresReported.
     */
    private static final int SHORT_DELAY_MS = 500;
    /**
     * retryCount starts at 0 and is compared with "<", so a network failure gets two re-fetches,
     * three attempts in all, before onError fires.
     */
    private static final int MAX_RETRIES = 2;
    /**
     * Wait before a settings re-fetch, and before scheduleRestore re-emits the stored match
     * results.
     */
    private static final int LONG_DELAY_MS = 1000;
    /**
     * Setting key whose value, in a 403 body, decides appEnabled.
     */
    private static final String OUT_OF_DATE_PROMPT_KEY = "out.of.date.prompt";
    /**
     * Entry name searched for in a 403 body to pick the INVALID_DEVICE_TIME mode and its message.
     */
    private static final String INVALID_DEVICE_TIME_ERROR = "INVALID_DEVICE_TIME";
    /**
     * Replaced with the stored settings map on each successful fetch.
     */
    private static Map<String, String> gameSettings;

    /**
     * Static instance of the LanravoControlCenter
     */
    @SuppressLint("StaticFieldLeak") private static LanravoControlCenter instance;
    /**
     * Initialization listener
     */
    InitializationListener initializationListener;
    @Inject @NonNull IntegrationVerification integrationVerification;
    @Inject @NonNull LanravoReactNativeController reactController;
    @Inject @NonNull PreferencesManager.LanravoManager lanravoPreferences;
    @Inject @NonNull DeviceUtils deviceUtils;
    /**
     * The provider is kept rather than one Activity, so each get() resolves the activity at that
     * moment; it may return null, which currentFragmentManager handles.
     */
    @Inject @Named("Current") @Nullable Provider<Activity> currentActivity;
    @Inject @NonNull ReportScoreManager reportScoreManager;
    @Inject @NonNull LanravoApi lanravoApi;
    /**
     * Built in inject from the app component; it is held here to keep the ControlCenterScope
     * alive.
     */
    private Component component;
    @Inject @NonNull DeepLinkUtil deepLinkUtil;
    /**
     * Set to true only in applySettings and never reset here, so after one successful fetch
     * hasLaunchRequirements stays true.
     */
    private boolean initialized = false;
    /**
     * Stays true unless a 403 body carries out.of.date.prompt; Boolean.valueOf turns any value
     * except "true" (in any case) into false.
     */
    private boolean appEnabled = true;
    /**
     * Counts network re-fetches of the settings; handleSettingsFailure resets it to 0 once it
     * gives up and reports the error.
     */
    private int retryCount = 0;
    /**
     * Cleared when a Lanravo-synced score report starts and set once hasReportedScores confirms it,
     * so notifyReportResult holds results back until then.
     */
    private boolean scoresReported = false;
    private ReportScoreManager.ReportListener pendingReportListener = null;
    /**
     * Preferences accessor
     */
    private SharedPreferences sharedPreferences;
    /**
     * Final sink for report results. A null response is only logged, and a result Lanravo did not
     * receive is dropped. Otherwise the map becomes JSON and goes to React Native as
     * DISPLAY_MATCH_RESULTS. Non-synced matches use it directly; synced ones reach it through
     * notifyReportResult.
     */
    private final ReportScoreManager.ReportListener reportResultListener = new ReportScoreManager.ReportListener() {

        @Override
        public void onReportResult(HashMap response, boolean lanravoReceivedResults) {
            Gson gson;

            if (response == null) {
                ContraUtils.log(TAG, "d", String.format(Locale.getDefault(), "SubmitScore for Match Failed: %s", response));
                return;
            }

            if (!lanravoReceivedResults) {
                return;
            }

            // serializeNulls keeps null-valued keys, so a map with rank=null yields {"rank":null}
            // rather than omitting rank.
            gson = new GsonBuilder().serializeNulls().create();
            String results = gson.toJson(response);
            emitMatchResults(results);
        }
    };
    /**
     * Required Setup Listeners --- Note: These are listeners that SDK modules can register to be notified when
     * we are able to properly proceed with a launch.
     */
    private List<RequiredSetupListener> requirementsListeners = new ArrayList<>();

    @Override public void inject(LanravoApplicationDelegate.AppComponent parentComponent, LanravoControlCenter module) {
        this.component = parentComponent.controlCenterBuilder().controlCenter(module).controlModule(new ControlModule()).build();
        this.component.inject(this);
    }

    /**
     * Holds no bindings, but the subcomponent Builder requires an instance through controlModule.
     */
    @dagger.Module
    class ControlModule {
    }

    /**
     * Private constructor to build the control center with the singleton pattern.
     */
    private LanravoControlCenter(Context context) {
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * Scans an array of {key,value} objects and stops at the first out.of.date.prompt entry. For
     * example, [{"key":"out.of.date.prompt","value":"false"}] sets appEnabled to false. A
     * JSONException, such as an entry without "value", ends the scan and leaves appEnabled as it
     * was. A null array changes nothing.
     */
    private void applyOutOfDatePrompt(JSONArray jsonArray) {
        if (jsonArray == null) {
            return;
        }
        try {
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                String key = jsonObject.getString("key");
                String value = jsonObject.getString("value");
                if (key.equals(OUT_OF_DATE_PROMPT_KEY)) {
                    appEnabled = Boolean.valueOf(value);
                    break;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Creates an instance of the LanravoControlCenter and sets it as a global static instance to access anywhere in
     * the app.
     */
    public static void create(Context context) {
        // Only the first call builds the instance; a Context passed later is ignored.
        if (instance == null) {
            instance = new LanravoControlCenter(context);
        }
    }

    /**
     * Routes the score report according to the current match's sync type.
     */
    private void routeScoreReport(@NonNull Activity activity, BigDecimal score, @NonNull ReportScoreManager.ReportListener listener,
                                  LanravoScoreCallback callback, boolean autoCalculateScore) {
        // With no current match, nothing is sent and the listener is never called.
        Match match = LanravoContext.getCurrentMatch();
        if (match != null) {
            // Only Lanravo-synced matches wait for sync and poll for confirmation. Custom-server
            // and other matches send at once and call onScoresReported immediately.
            if (match.isLanravoServerSync()) {
                submitScoreWithSyncCheck(activity, score, listener, callback, autoCalculateScore);
            } else if (match.isCustomServerSync()) {
                forwardScoreReport(activity, score, listener, callback, autoCalculateScore);
            } else {
                sendScoreWithCallback(activity, score, listener, callback, autoCalculateScore);
            }
        }
    }

    /**
     * Re-emits the stored JSON of the last reported match, so the results screen can be shown
     * again without a new report.
     */
    private void restoreLastReportedMatch() {
        String json = lanravoPreferences.getLastReportedMatchJson();
        emitMatchResults(json);
    }

    /**
     * Runs on the main looper 1000 ms later, giving the HomeActivity started by launchHome time to
     * start before the results are emitted.
     */
    private void scheduleRestore() {
        Handler h = new Handler(Looper.getMainLooper());
        h.postDelayed(this::restoreLastReportedMatch, LONG_DELAY_MS);
    }

    /**
     * Completion step for returnToLanravoOutsideMatch; it switches ProgressionClient test mode
     * off.
     */
    private static void resetProgression() {
        ProgressionClient.setTestMode(false);
    }

    /**
     * Returns null until create has run.
     */
    public static LanravoControlCenter get() {
        return instance;
    }

    private void releaseStaleAssets() {
        reactController.releaseStaleAssets();
    }

    private void startInitialization() {
        fetchSettings();
    }

    private boolean isCurrentMatchLanravoSynced() {
        Match currentMatch = LanravoContext.getCurrentMatch();
        return currentMatch != null && currentMatch.isLanravoServerSync();
    }

    /**
     * Each listener fires once and the list is then cleared. A listener added after a successful
     * fetch is not called until a later fetch succeeds, so callers should also check
     * hasLaunchRequirements.
     */
    private void notifyRequirementsComplete() {
        for (RequiredSetupListener listener : requirementsListeners) {
            listener.onRequirementsComplete();
        }
        requirementsListeners.clear();
    }

    /**
     * Interface that must be registered for when we can launch a match.
     */
    public interface RequiredSetupListener {
        /**
         * called once we can successfully proceed with match launch
         */
        void onRequirementsComplete();
    }

    /**
     * Interface to register when initial app settings have been retrieved
     */
    public interface InitializationListener {
        /**
         * called when we are able to retrieve app settings and configure the SDK
         */
        void onSuccess();

        /**
         * called if app settings cannot be retrieved and an error occurred
         *
         * @param text a textual error to display to the user
         * @param mode custom {@link LanravoConstants.AppDisabledMode} detailing how the SDK failed
         */
        void onError(String text, LanravoConstants.AppDisabledMode mode);
    }

    /**
     * Registers a listener for SDK setup requirements.
     */
    public void addRequirementsListener(RequiredSetupListener listener) {
        requirementsListeners.add(listener);
    }

    /**
     * Opens HomeActivity with the NO_PLOW extra, that is without match results, after recording a
     * tracking event.
     */
    void returnToLanravoOutsideMatch(@NonNull Activity activity) {
        LanravoApplicationDelegate.getCognitoTrackManager()
                .trackEvent("RETURN_TO_LANRAVO_NOT_IN_MATCH", null, null);
        launchHome(activity, false, LanravoControlCenter::resetProgression);
    }

    /**
     * Cancels the unfinished game notification reminder that is present.
     */
    public void cancelUnfinishedGameNotification(Activity activity) {
        // AlarmManager cancels only a PendingIntent matching the one that was scheduled, so this
        // receiver class, request code 7 and these flags must match the ones used when the
        // reminder was set.
        Intent intent = new Intent(activity, LocalNotificationReceiver.class);
        PendingIntent pendingIntent = PendingIntent
                .getBroadcast(activity, 7, intent, 0);
        AlarmManager alarmManager = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(pendingIntent);
    }

    /**
     * Determine whether or not the app is ready to launch a match
     */
    public boolean hasLaunchRequirements() {
        // True only after a successful settings fetch; a failed fetch leaves it false.
        return initialized;
    }

    /**
     * Initialize the Lanravo SDK.
     *
     * @param activity            The activity in which Lanravo will be launching from
     * @param initializationListener the listener to fire after Lanravo has finished initializing with the initial Activity
     */
    public void initialize(Activity activity, InitializationListener initializationListener) {
        // Stored first because integration verification and the later settings callbacks both
        // report through this listener.
        this.initializationListener = initializationListener;

        // Initialize dagger and inject the dependencies
        LanravoApplicationDelegate.initDagger(activity);
        PushRouter.registerLifeCycleMonitor(activity);

        // Goes through the static instance, so create must already have run, or this throws a
        // NullPointerException.
        instance.inject(LanravoApplicationDelegate.getComponent(), instance);

        // Verify that the game developer has properly integrated the SDK
        if (!integrationVerification.verify(initializationListener)) {
            // A failed verification stops start-up here, with no settings fetch and initialized
            // left false.
            return;
        }

        startInitialization();
    }

    /**
     * process a Deep Link intent.
     */
    public void processDeepLinkIntent(Intent intent) {
        deepLinkUtil.processDeepLinkIntent(intent);
    }

    /**
     * Fetch Server settings again.
     */
    public void retryFetchSettings() {
        // Does not reset retryCount, so a manual retry shares the remaining network-retry budget.
        fetchSettings();
    }

    /**
     * Displays an alert to the user for issues during initialization and closes the Activity.
     */
    public void showInitializationFailureDialog(final Activity activity, final String errorMessage) {
        // An AppCompatActivity gets a dialog whose buttons both finish it; any other Activity gets
        // a Toast and is finished at once.
        if (activity instanceof AppCompatActivity) {
            GeneralAlertDialog dialog = GeneralAlertDialog.newInstance(errorMessage, false, true);
            // The dialog listener is set through a static setter, before show, so the buttons
            // reach this activity.
            GeneralAlertDialog.setListener(new InitializationFailureDialog(activity));
            dialog.show(((AppCompatActivity) activity).getSupportFragmentManager());
        } else {
            // Fail gracefully
            Toast.makeText(activity, errorMessage, Toast.LENGTH_LONG).show();
            activity.finish();
        }
    }

    /**
     * If the tournament's sync is still pending, the whole report waits for YojimboSyncBridge and
     * comes back through routeScoreReport with autoCalculateScore set to true. Otherwise the
     * Yojimbo client is closed, the score is sent, and polling starts.
     */
    private void submitScoreWithSyncCheck(Activity activity, BigDecimal score, @NonNull ReportScoreManager.ReportListener listener,
                                          LanravoScoreCallback callback, boolean autoCalculateScore) {
        if (hasUnsyncedTournament()) {
            handleYojimboMatchCompleted(activity, score, listener, callback);
            return;
        }
        disconnectYojimboIfSynced();
        reportScoreNow(activity, score, callback, autoCalculateScore);
        // Cleared after sending but before polling starts, because scheduleScoreRetry may set it
        // back to true at once; notifyReportResult holds results back while it is false.
        scoresReported = false;
        Handler handler = new Handler(Looper.getMainLooper());
        scheduleScoreRetry(handler, activity, listener);
    }

    private void fetchSettings() {
        lanravoApi.getSettings(new Callback<SettingCell[]>() {

            @Override public void failure(RetrofitError error) {
                ContraUtils.log(TAG, "e",
                        String.format(Locale.getDefault(), "Error getting Game Settings: msg: %s, response: %s, url: %s, successType: %s, cause: %s",
                                error.getMessage(), error.getResponse(), error.getUrl(), error.getSuccessType(), error.getCause()));

                // Only a 403 with a response body goes to the body parser. Any other failure is
                // passed on, flagged as retryable only when Retrofit classes it as a NETWORK
                // error.
                if (error.getResponse() != null && error.getResponse().getStatus() == 403) {
                    handleForbiddenSettings(error);
                } else {
                    handleSettingsFailure(false, null, error.getKind() == RetrofitError.Kind.NETWORK);
                }
            }

            @Override public void success(SettingCell[] settings, Response response) {
                applySettings(settings);
            }
        });
    }

    /**
     * The 403 body may change appEnabled and supply a device-time message. Passing errorResponse
     * as true means this path is never retried.
     */
    private void handleForbiddenSettings(RetrofitError error) {
        TypedInput responseInput = error.getResponse().getBody();
        JSONArray response = parseSettingsResponse(responseInput);
        applyOutOfDatePrompt(response);
        String message = findInvalidDeviceTimeMessage(response);
        handleSettingsFailure(true, message, false);
    }

    /**
     * True only when a tournament is set, the match is Lanravo-synced and the tournament's sync is
     * not complete.
     */
    private boolean hasUnsyncedTournament() {
        Tournament currentTournament = LanravoContext.getCurrentTournament();
        Match currentMatch = LanravoContext.getCurrentMatch();
        return currentTournament != null
                && currentMatch.isLanravoServerSync()
                && !currentTournament.isSyncCompleted();
    }

    /**
     * Reads only the first line of the body. An empty body leaves "", which fails to parse, and a
     * JSON array spread over several lines would also fail. Each parse or read failure returns
     * null, which both callers accept.
     */
    private JSONArray parseSettingsResponse(TypedInput responseInput) {
        try {
            InputStream response = responseInput.in();
            Scanner scanner = new Scanner(response);
            String responseData = "";

            if (scanner.hasNextLine()) {
                responseData = scanner.nextLine();
            }
            return new JSONArray(responseData);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Returns null when there is no current activity or it is not a FragmentActivity.
     */
    private FragmentManager currentFragmentManager() {
        Activity currentActivity = this.currentActivity.get();
        if (currentActivity != null && currentActivity instanceof FragmentActivity) {
            return ((FragmentActivity) currentActivity).getSupportFragmentManager();
        }
        return null;
    }

    private void reportScoreAfterSync(Activity activity, BigDecimal score, ReportScoreManager.ReportListener reportResultListener,
                                      LanravoScoreCallback callback) {
        // Forces autoCalculateScore to true, whatever the original caller passed.
        routeScoreReport(activity, score, reportResultListener, callback, true);
    }

    /**
     * Only a Lanravo-synced match has its Yojimbo client disconnected.
     */
    private void disconnectYojimboIfSynced() {
        if (isCurrentMatchLanravoSynced()) {
            // Shut down the Yojimbo connection
            String message = "Lanravo received match completion. Shutting down yojimbo...";
            ContraUtils.log(TAG, "d", message);
            YojimboSyncBridge.disconnectClient();
        }
    }

    void registerActivity(Activity activity) {
        LanravoApplicationDelegate.registerDaggerActivity(activity);
    }

    private void forwardScoreReport(Activity activity, BigDecimal score, @NonNull ReportScoreManager.ReportListener listener, LanravoScoreCallback callback,
                                    boolean autoCalculateScore) {
        sendScoreWithCallback(activity, score, listener, callback, autoCalculateScore);
    }

    private void handleYojimboMatchCompleted(@NonNull Activity activity, BigDecimal score, @NonNull ReportScoreManager.ReportListener listener,
                                             LanravoScoreCallback callback) {
        // The report runs only once YojimboSyncBridge calls back, and it carries the activity,
        // score and listener captured now.
        YojimboSyncBridge.handleMatchCompleted(() -> reportScoreAfterSync(activity, score, listener, callback));
    }

    /**
     * Loops on the main looper. Once hasReportedScores is true, it calls onScoresReported and sets
     * scoresReported, which also releases results queued in notifyReportResult. Until then it
     * processes pending reports and checks again 500 ms later, with no limit on attempts.
     */
    private void scheduleScoreRetry(@NonNull Handler handler, @NonNull Activity activity, @NonNull ReportScoreManager.ReportListener listener) {
        if (reportScoreManager.hasReportedScores()) {
            listener.onScoresReported();
            scoresReported = true;
        } else {
            reportScoreManager.processPendingReports(activity);
            handler.postDelayed(() -> retryScoreReport(handler, activity, listener), SHORT_DELAY_MS);
        }
    }

    /**
     * Returns the message of the first entry named INVALID_DEVICE_TIME, or null. Entries with
     * other names reset message to null, so only a matching entry's message survives. A
     * JSONException on an entry ends the scan with message still null, and a null array returns
     * null.
     */
    private String findInvalidDeviceTimeMessage(JSONArray jsonArray) {
        String message = null;
        if (jsonArray == null) {
            return null;
        }
        try {
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                String name = jsonObject.getString("name");
                message = jsonObject.getString("message");
                if (name.equals(INVALID_DEVICE_TIME_ERROR)) {
                    break;
                }
                message = null;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return message;
    }

    /**
     * Sends both scores with retry count 0, no callback and autoCalculateScore set to true. It
     * calls onScoresReported at once, without waiting for the outcome.
     */
    private void forwardMatchScores(@NonNull Activity activity, @Nullable BigDecimal scoreOne, @Nullable BigDecimal scoreTwo, final @NonNull ReportScoreManager.ReportListener listener) {
        sendScoreReport(activity, scoreOne, scoreTwo, 0, null, true);
        listener.onScoresReported();
    }

    private void emitMatchResults(String json) {
        reactController.emit(LanravoConstants.DISPLAY_MATCH_RESULTS, json);
    }

    private void handleReportResult(HashMap response, boolean lanravoReceivedResults) {
        notifyReportResult(response, lanravoReceivedResults);
    }

    /**
     * Requirement listeners run once the settings are stored and initialized is set, so they see
     * hasLaunchRequirements as true.
     */
    private void applySettings(SettingCell[] settings) {
        // Settings are stored and read back before initialized is set and listeners are told, so
        // listeners see hasLaunchRequirements as true and find the settings stored.
        lanravoPreferences.updateSettings(settings);
        gameSettings = lanravoPreferences.getSettings();
        AdProviderMoPub.initializeMoPubIfNeeded(LanravoApplicationDelegate.getContext(), reactController);

        initialized = true;

        // Notify anyone who is listening to initiate the launch.
        notifyRequirementsComplete();

        // Clean up
        releaseStaleAssets();

        // Notify listeners of Success
        initializationListener.onSuccess();
    }

    /**
     * For example, a network failure with retryCount 0 re-fetches and sets it to 1, then to 2. On
     * the third failure 2 < 2 is false, so the count is reset and onError fires with
     * NO_NETWORK_MODE if appEnabled is still true.
     */
    private void handleSettingsFailure(boolean errorResponse, @Nullable String message, boolean kindNetwork) {
        LanravoConstants.AppDisabledMode mode;
        String errorMessage = "Settings fetch failed";

        // Retry if caused by network error and not TimeSync error.
        if (kindNetwork && !errorResponse && retryCount < MAX_RETRIES) {
            ++retryCount;
            String msg = "Settings call failed, retrying. Retry count: " + retryCount;
            ContraUtils.log(TAG, "w", msg);
            new Handler().postDelayed(this::retryFetchSettings, LONG_DELAY_MS);
            return;
        }

        // Reset so that a later retryFetchSettings starts with a full retry budget.
        retryCount = 0;

        // Set 403 error message.
        if (errorResponse && message != null) {
            mode = LanravoConstants.AppDisabledMode.INVALID_DEVICE_TIME;
            errorMessage = message;
        } else {
            // Derive the appropriate error mode based on logical conditions
            mode = appEnabled && errorResponse ? LanravoConstants.AppDisabledMode.BINARY_DISABLED_MODE
                    : !appEnabled ? LanravoConstants.AppDisabledMode.FORCE_UPDATE_DISABLED
                    : LanravoConstants.AppDisabledMode.NO_NETWORK_MODE;
        }

        initializationListener.onError(errorMessage, mode);
    }

    /**
     * Returns null when the manager is null or no fragment carries the tag.
     */
    private Fragment findDialogFragment(FragmentManager fragmentManager, String dialogTag) {
        Fragment fragment = null;

        if (fragmentManager != null) {
            fragment = fragmentManager.findFragmentByTag(dialogTag);
        }

        return fragment;
    }

    boolean isLastReportedMatch(@NonNull String matchId) {
        return matchId.equals(lanravoPreferences.getLastReportedMatchId());
    }

    /**
     * Works only for the match id stored as last reported. It then opens Home with the
     * match-results extras and, through scheduleRestore, re-emits the stored results 1000 ms
     * later; otherwise it logs and returns false.
     */
    boolean returnToMatchResults(@NonNull Activity activity, @NonNull String matchId) {
        if (isLastReportedMatch(matchId)) {
            launchHome(activity, true, this::scheduleRestore);
            return true;
        } else {
            ContraUtils.log(TAG, "e", "Provided match id has no score submitted, please submit score before calling this");
            return false;
        }
    }

    @SuppressLint("PrivateResource")
    void launchHome(@NonNull final Activity activity, final boolean withMatchResults,
                    @Nullable final Runnable completionHandler) {
        final Intent intent = new Intent(activity, HomeActivity.class);
        // Sets the class loader used to read the extras back out of the Intent, including the
        // Match stored under PLOW_MATCH.
        intent.setExtrasClassLoader(Thread.currentThread().getContextClassLoader());

        if (withMatchResults) {
            // Set the match extras if required
            intent.putExtra(LanravoConstants.PLOW_TYPE, LanravoConstants.SUBMIT_SCORE);
            Match match = LanravoContext.getCurrentMatch();
            intent.putExtra(LanravoConstants.PLOW_MATCH, match);
        } else {
            intent.putExtra(LanravoConstants.PLOW_TYPE, LanravoConstants.NO_PLOW);
        }

        // The activity is started on the UI thread. The completion handler runs right after
        // startActivityForResult returns, not once Home is visible.
        activity.runOnUiThread(() -> startHomeActivity(activity, intent, completionHandler));
    }

    private static void startHomeActivity(Activity activity, Intent intent, Runnable completionHandler) {
        // START_LANRAVO_CODE lets the calling activity recognise Lanravo's return in
        // onActivityResult.
        activity.startActivityForResult(intent, Lanravo.START_LANRAVO_CODE);
        activity.overridePendingTransition(R.anim.abc_fade_in, R.anim.abc_fade_out);
        if (completionHandler != null) {
            completionHandler.run();
        }
    }

    /**
     * Stops replay, then drops the current match from LanravoContext, cancels the unfinished-game
     * reminder and restores the previous orientation.
     */
    void cleanUpMatch(@NonNull Activity activity) {
        // Remove the current match from memory
        ReplayUtil.stopReplay();
        LanravoContext.clearCurrentMatch();

        // Cancel unfinished game notification
        cancelUnfinishedGameNotification(activity);

        // Restore the previous orientation
        deviceUtils.sendPreviousOrientation();
    }

    void reportScore(@NonNull Activity activity, BigDecimal score, @NonNull final ReportScoreManager.ReportListener reportResultListener) {
        routeScoreReport(activity, score, reportResultListener, null, true);
    }

    void reportScoreWithCallback(@NonNull final Activity activity, BigDecimal score, ReportScoreManager.ReportListener reportRawDataListener, LanravoScoreCallback scoreCallback) {
        // Stored before routing; this variant sends with autoCalculateScore false, unlike
        // reportScore.
        pendingReportListener = reportRawDataListener;
        routeScoreReport(activity, score, reportRawDataListener, scoreCallback, false);
    }

    void submitMatchScores(@NonNull Activity activity, BigDecimal scoreOne, BigDecimal scoreTwo, @NonNull final ReportScoreManager.ReportListener reportResultListener) {
        // Nothing is sent and the listener is not called when there is no current match.
        if (LanravoContext.getCurrentMatch() != null) {
            forwardMatchScores(activity, scoreOne, scoreTwo, reportResultListener);
        }
    }

    private void retryScoreReport(Handler handler, Activity activity, ReportScoreManager.ReportListener reportResultListener) {
        scheduleScoreRetry(handler, activity, reportResultListener);
    }

    private void reportScoreNow(Activity activity, BigDecimal score, LanravoScoreCallback callback, boolean autoCalculateScore) {
        // First attempt, so the retry count passed on is 0.
        reportScoreWithRetry(activity, score, 0, callback, autoCalculateScore);
    }

    private void sendScoreWithCallback(@NonNull Activity activity, @Nullable BigDecimal score, @NonNull ReportScoreManager.ReportListener listener,
                                       LanravoScoreCallback scoreCallback, boolean autoCalculateScore) {
        // Send score to Lanravo with score callback
        sendScoreReport(activity, score, null, 0, scoreCallback, autoCalculateScore);
        // Called as soon as the report is handed to ReportScoreManager, not when the server
        // answers.
        listener.onScoresReported();
    }

    private void reportScoreWithRetry(@NonNull Activity activity, @Nullable BigDecimal score, int retryCount,
                                      LanravoScoreCallback callback, boolean autoCalculateScore) {
        sendScoreReport(activity, score, null, retryCount, callback, autoCalculateScore);
    }

    /**
     * Reports the current match's score through the ReportScoreManager.
     */
    private void sendScoreReport(@NonNull Activity activity, @Nullable BigDecimal score, @Nullable BigDecimal scoreTwo,
                                 int retryCount, LanravoScoreCallback callback, boolean autoCalculateScore) {
        // Nothing is sent without both a current match and a stored user. A non-null score goes
        // out as a normal report; a null score is reported as an aborted match with
        // AbortObserver's abnormal abort type, still passing scoreTwo.
        AbortObserver observer = AbortObserver.getInstance();
        Match currentMatch = LanravoContext.getCurrentMatch();
        User user = LanravoUserPreferences.instance(activity).getUser();

        if (currentMatch != null && user != null) {
            ReportScoreManager.ReportListener eventListener = createReportListener(currentMatch.isLanravoServerSync(), autoCalculateScore);

            if (score != null) {
                reportScoreManager.reportScore(user, currentMatch, score, scoreTwo,
                        eventListener, callback, retryCount, autoCalculateScore);
            } else {
                reportScoreManager.reportAbortedMatch(user, currentMatch, scoreTwo, eventListener,
                        retryCount, observer.getAbnormalAbortType(), autoCalculateScore);
            }
        }
    }

    /**
     * Non-synced matches get the shared reportResultListener directly. Synced matches get a
     * wrapper whose results pass through the scoresReported gate in notifyReportResult.
     */
    private ReportScoreManager.ReportListener createReportListener(Boolean isLanravoSynced,
                                                                   boolean autoCalculateScore) {
        // autoCalculateScore is not used here
        if (!isLanravoSynced) {
            return reportResultListener;
        }

        return new ReportScoreManager.ReportListener() {
            @Override public void onReportResult(HashMap scoreResult, boolean lanravoReceivedResults) {
                LanravoControlCenter.this.notifyReportResult(scoreResult, lanravoReceivedResults);
            }
        };
    }

    /**
     * Null responses pass straight through to be logged. Other results wait until scoresReported
     * is true and are rechecked every 500 ms. For example, if a result arrives at 0 ms and polling
     * confirms at 700 ms, it is emitted on the check at 1000 ms.
     */
    private void notifyReportResult(HashMap response, boolean lanravoReceivedResults) {
        if (response == null || scoresReported) {
            reportResultListener.onReportResult(response, lanravoReceivedResults);
        } else {
            // Scores not yet reported: handle the result again shortly
            Handler handler = new Handler(Looper.getMainLooper());
            handler.postDelayed(() -> handleReportResult(response, lanravoReceivedResults), SHORT_DELAY_MS);
        }
    }

    /**
     * Finishes the failed activity whichever dialog button is pressed; it keeps a reference to
     * that activity until then.
     */
    static class InitializationFailureDialog implements GeneralAlertDialog.NoticeDialogListener {

        private final Activity activity;

        InitializationFailureDialog(Activity activity) {
            this.activity = activity;
        }

        @Override public void onDialogPositiveClick(DialogFragment dialog) {
            activity.finish();
        }

        @Override public void onDialogNegativeClick(DialogFragment dialog) {
            activity.finish();
        }
    }

    /**
     * Component interface for the LanravoControlCenter
     */
    @ControlCenterScope @Subcomponent(modules = ControlModule.class) public interface Component {
        /**
         * Builder for the Controller Component
         */
        @Subcomponent.Builder interface Builder {

            /**
             * Add a custom Module
             *
             * @param module control module
             */
            Builder controlModule(ControlModule module);

            /**
             * Bind the controller instance for field injection
             *
             * @param controlCenter the control center instance
             */
            @BindsInstance Builder controlCenter(LanravoControlCenter controlCenter);

            /**
             * Build the {@link Component}
             */
            Component build();
        }

        /**
         * Method to inject the dependencies for {@link LanravoControlCenter} from the parent existing component
         *
         * @param lanravoControlCenter {@link LanravoControlCenter} stored instance for dependency injection
         */
        void inject(LanravoControlCenter lanravoControlCenter);
    }

    /**
     * Runtime-retained scope that ties scoped bindings to one Component instance.
     */
    @Documented @Scope @Retention(RetentionPolicy.RUNTIME) @interface ControlCenterScope {
    }
}
