/*
 * Tests PushListenerService by calling onMessageReceived and onNewToken directly, then reading the
 * notifications and broadcasts Robolectric recorded. setUp starts a JDK HttpServer on a free
 * loopback port that every OTA test downloads from. It serves a large theme file at /theme.json, a
 * two-space body elsewhere, and 500 at /broken, and it answers 304 whenever a request repeats its
 * ETag v1. The download helper starts FileUpdateIntentService through its static starter, replays
 * the queued intent and collects the receiver's result codes. tearDown stops the server and clears
 * any current match, which is shared static state.
 */
package com.lanravo.parts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.EditText;

import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.JsonObject;
import com.lanravo.Lanravo;
import com.lanravo.LanravoApplicationDelegate;
import com.lanravo.R;
import com.lanravo.SdkTestCase;
import com.lanravo.activity.LoadingActivity;
import com.lanravo.activity.PassThroughActivity;
import com.lanravo.activity.WelcomeActivity;
import com.lanravo.activity.home.HomeActivity;
import com.lanravo.context.LanravoContext;
import com.lanravo.example.ExampleGameActivity;
import com.lanravo.model.Match;
import com.lanravo.push.PushListenerService;
import com.lanravo.storage.FileUpdateIntentService;
import com.lanravo.storage.FileUpdateProgressReceiver;
import com.lanravo.storage.LanravoPreferences;
import com.lanravo.storage.OtaPackageType;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowJobService;


/**
 * PushListenerService routes a Lanravo push for this game to a notification (or
 * the home screen during a match), broadcasts other senders' pushes, drops the rest and registers
 * new tokens; OTA files come from a loopback file server through FileUpdateIntentService (with
 * progress) and the background FileUpdate.UpdateJobService, by the 200/304/other rules.
 */
public class PushAndOtaTest extends SdkTestCase {
    /**
     * 80,013 bytes of JSON, large enough that the download reports progress more than once, as
     * intentServiceStoresFileWithProgress asserts.
     */
    private static final String THEME = "{\"colors\":\"" + "ab".repeat(40_000) + "\"}";

    private Application mApp;
    private Activity mSdk;
    private PushListenerService mService;
    private HttpServer mFiles;
    private String mUrl;
    /**
     * Progress percentages from every download in a test, in arrival order; final result codes go
     * to the list each download returns instead.
     */
    private final List<Integer> mProgress = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        mSdk = Robolectric.buildActivity(PassThroughActivity.class).setup().get();
        mApp = RuntimeEnvironment.getApplication();
        // Port 0 lets the system pick a free port, read back below to build mUrl.
        mFiles = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        mFiles.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // Only /theme.json has real content; any other path, such as /blank, gets two spaces,
            // which the JsBundle rule treats as blank.
            byte[] body = (path.equals("/theme.json") ? THEME : "  ").getBytes(StandardCharsets.UTF_8);
            int status = path.equals("/broken") ? 500 : 200;
            // The 304 check runs last, so a request carrying If-None-Match v1 gets 304 for any
            // path, even /broken.
            if ("v1".equals(exchange.getRequestHeaders().getFirst("If-None-Match"))) {
                status = 304;
            }
            // Every answer carries ETag v1, so a downloader that keeps it sends it back on its
            // next request.
            exchange.getResponseHeaders().set("ETag", "v1");
            // A length of -1 tells HttpServer there is no body, and a 304 must have none.
            exchange.sendResponseHeaders(status, status == 304 ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(status == 304 ? new byte[0] : body);
            }
        });
        mFiles.start();
        mUrl = "http://127.0.0.1:" + mFiles.getAddress().getPort();
    }

    @After
    public void tearDown() {
        mFiles.stop(0);
        LanravoContext.clearCurrentMatch();
    }

    /** Signs player1 in for game g1 with push on, and starts the push service. */
    private void signedIn() {
        // Pushes must carry this game id, g1, to be shown.
        Lanravo.setCrossplatformGameId(mSdk, "g1");
        LanravoPreferences.instance(mSdk).setPushEnabled(true);
        signIn(mSdk);
        // Creates the service so its handlers can be called directly by push and by
        // newTokenReachesServer.
        mService = Robolectric.setupService(PushListenerService.class);
    }

    private void push(String... keysAndValues) {
        // Pairs the arguments as key, value, key, value, so it expects an even count.
        Map<String, String> data = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            data.put(keysAndValues[i], keysAndValues[i + 1]);
        }
        // Every message has the same Firebase sender id; the routing tested here reads only the
        // data's own sender key.
        mService.onMessageReceived(new RemoteMessage("sender-1", data));
    }

    private List<Notification> notifications() {
        return shadowOf(mApp.getSystemService(NotificationManager.class)).getAllNotifications();
    }

    private List<Intent> broadcasts() {
        return shadowOf(mApp).getBroadcastIntents();
    }

    @Test
    public void lanravoPushForThisGameShowsNotification() {
        signedIn();
        push("sender", "lanravo", "gameId", "g1", "title", "Your turn", "message", "Match ready");

        assertEquals(1, notifications().size());
        Notification shown = notifications().get(0);
        assertEquals("Your turn", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Match ready", shown.extras.getString(Notification.EXTRA_TEXT));
        // A push shown as a notification is not also broadcast.
        assertTrue(broadcasts().isEmpty());
    }

    @Test
    public void senderAndGameIdDecideTheRoute() {
        signedIn();
        // Another game's push, a Lanravo push with neither title nor message: dropped.
        push("sender", "lanravo", "gameId", "g2", "title", "Other game", "message", "m");
        push("sender", "lanravo", "gameId", "g1");
        // Case-sensitive sender check: these go to the game's own receiver.
        push("sender", "Lanravo-news", "gameId", "g1", "title", "Sale");
        push("title", "No sender");
        // Two broadcasts: the Lanravo-news push and the one with no sender key; the g2 push and
        // the empty Lanravo push leave nothing behind.
        assertTrue(notifications().isEmpty());
        assertEquals(2, broadcasts().size());
        // The first broadcast is the Lanravo-news push, with its title as an extra.
        Intent broadcast = broadcasts().get(0);
        assertEquals("com.lanravo.sdk.PUSH_MESSAGE", broadcast.getAction());
        assertEquals("Sale", broadcast.getStringExtra("title"));

        // No title: the app's label stands in.
        push("sender", "lanravo", "gameId", "g1", "message", "Come back");
        // Index 0 is this push, since none of the earlier ones made a notification.
        assertEquals("Lanravo", notifications().get(0).extras.getString(Notification.EXTRA_TITLE));

        // During a match the push goes to the home scene instead of the status bar: with no home,
        // it waits until home's React context starts.
        LanravoContext.setCurrentMatch(Lanravo.GSON.fromJson("{\"id\":\"m1\"}", Match.class));
        push("sender", "lanravo", "gameId", "g1", "title", "In match", "message", "m");
        // Still one notification: the in-match push was held, not shown.
        assertEquals(1, notifications().size());
        JsRecorder js = new JsRecorder(mSdk);
        // Starting home's React context is what releases the held push into the recorder's events.
        LanravoApplicationDelegate.getReactController().onReactContextInitialized(js);
        js.active = false;
        assertTrue(js.events.stream().anyMatch(e -> e.startsWith("DidReceiveNotification=") && e.contains("In match")));

        // Push turned off, then signed out: everything is dropped, even other senders.
        LanravoPreferences.instance(mSdk).setPushEnabled(false);
        push("sender", "other", "title", "x");
        LanravoPreferences.instance(mSdk).setPushEnabled(true);
        LanravoPreferences.instance(mSdk).clearPrefs();
        push("sender", "other", "title", "x");
        // Still the two earlier broadcasts: with push off, and then with no signed-in user, the
        // other sender's pushes were dropped as well.
        assertEquals(2, broadcasts().size());
    }

    /** Opens the activity of the given type that from started, as show does. */
    private static <T extends Activity> ActivityController<T> open(ActivityController<?> from, Class<T> type) {
        // waitForStart gives the intent that from started for that type, so the new activity gets
        // the real extras.
        return show(from, type, waitForStart(from.get(), type));
    }

    /** Shows an activity in Android's order: from pauses, the new one starts and resumes, then from stops. */
    private static <T extends Activity> ActivityController<T> show(ActivityController<?> from, Class<T> type, Intent intent) {
        from.pause();
        // setup runs create, start and resume, so the new activity is in front before from stops;
        // a null intent builds it with no extras.
        ActivityController<T> opened = Robolectric.buildActivity(type, intent).setup();
        from.stop();
        return opened;
    }

    private List<Intent> badges() {
        // Keeps only badge broadcasts, so pushes routed as broadcasts don't count here.
        return broadcasts().stream().filter(i -> "android.intent.action.BADGE_COUNT_UPDATE".equals(i.getAction()))
                .collect(Collectors.toList());
    }

    @Test
    public void pushFollowsTheSdkScreenInFront() {
        // The game launches the SDK and the player signs in: no push before.
        LanravoPreferences.instance(mSdk).clearPrefs();
        LanravoPreferences.instance(mSdk).setPushEnabled(true);
        shadowOf(mApp).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ActivityController<ExampleGameActivity> game = Robolectric.buildActivity(ExampleGameActivity.class).setup();
        // Game to loading to welcome, each opened from the intent the screen before it started.
        ActivityController<WelcomeActivity> welcome = open(open(game, LoadingActivity.class), WelcomeActivity.class);
        welcome.get().findViewById(R.id.welcome_sign_in).performClick();
        // Runs the work posted by the sign-in click so the form is showing before its fields are
        // filled.
        shadowOf(Looper.getMainLooper()).idle();
        ((EditText) welcome.get().findViewById(R.id.username_field)).setText("player1");
        ((EditText) welcome.get().findViewById(R.id.password_field)).setText("secret1");
        welcome.get().findViewById(R.id.sign_in_button).performClick();
        // Sign-in leads on to HomeActivity; the push service starts only after that, with the
        // player signed in.
        ActivityController<HomeActivity> home = open(welcome, HomeActivity.class);
        mService = Robolectric.setupService(PushListenerService.class);

        // Home in front: the push goes to the home scene.
        push("sender", "lanravo", "gameId", "g1", "title", "At home", "message", "m");
        assertTrue(notifications().isEmpty());
        // Exactly one logged line shows the controller kept the event for the home scene.
        assertEquals(1, logged("LanravoReactNativeController", "kept DidReceiveNotification"));

        // Another SDK screen in front: the push is kept and shown; without a count, no badge.
        ActivityController<PassThroughActivity> other = show(home, PassThroughActivity.class, null);
        push("sender", "lanravo", "gameId", "g1", "title", "Elsewhere", "message", "m");
        assertEquals(1, notifications().size());
        SharedPreferences prefs = sdkPreferences("mPrefs");
        // The shown push is also saved under last_push_message in the SDK's mPrefs preferences.
        assertTrue(prefs.getString("last_push_message", "").contains("Elsewhere"));
        assertTrue(badges().isEmpty());

        // The app in the background: only shown, with its badge count.
        other.pause().stop();
        push("sender", "lanravo", "gameId", "g1", "title", "Away", "message", "m", "badgeCount", "3");
        assertEquals(2, notifications().size());
        // last_push_message still holds Elsewhere, so a push shown while the app is in the
        // background doesn't replace it.
        assertTrue(prefs.getString("last_push_message", "").contains("Elsewhere"));
        // The badgeCount string "3" arrives as the int extra badge_count; -1 would mean it was
        // missing.
        assertEquals(3, badges().get(0).getIntExtra("badge_count", -1));
    }

    @Test
    public void newTokenReachesServer() {
        signedIn();
        mService.onNewToken("token-42");

        // Registration is not immediate, so the test waits until the test server holds one token.
        waitFor(() -> server.data().getAsJsonArray("push_tokens").size() == 1);
        JsonObject device = server.data().getAsJsonArray("push_tokens").get(0).getAsJsonObject();
        assertEquals("token-42", device.get("token").getAsString());
        // The device id is this install's UUID and the user id is the signed-in u1.
        assertEquals(LanravoPreferences.instance(mSdk).getDeviceUUID(), device.get("device_id").getAsString());
        assertEquals("u1", device.get("user_id").getAsString());
    }

    /** Runs one download through the intent service; returns the receiver's result codes. */
    private List<Integer> download(String path, OtaPackageType type, File target) {
        // codes holds only final results; progress goes to the shared mProgress so a test can
        // check its order.
        List<Integer> codes = new ArrayList<>();
        FileUpdateProgressReceiver receiver = new FileUpdateProgressReceiver(new Handler(Looper.getMainLooper())) {
            @Override
            protected void onReceiveResult(int code, Bundle data) {
                // super runs first so the receiver's own handling still happens before the test
                // records the code.
                super.onReceiveResult(code, data);
                if (code == FileUpdateProgressReceiver.RESULT_PROGRESS) {
                    mProgress.add(data.getInt("com.lanravo.storage.param.Progress"));
                } else {
                    codes.add(code);
                }
            }
        };
        // 7 is the id passed to the starter; it only queues an intent here and doesn't run the
        // service.
        FileUpdateIntentService.startUpdateWithProgress(mApp, 7, mUrl + path, target.getPath(), type, receiver);
        // Robolectric records startService instead of running it, so the test takes that intent
        // and runs the service itself.
        Intent intent = shadowOf(mApp).getNextStartedService();
        // Flags 0 and start id 1; this is the call that runs the download.
        Robolectric.buildService(FileUpdateIntentService.class, intent).create().startCommand(0, 1);
        waitFor(() -> !codes.isEmpty());
        return codes;
    }

    @Test
    public void intentServiceStoresFileWithProgress() throws Exception {
        File target = new File(mApp.getFilesDir(), "ota/theme.json");

        assertEquals(List.of(FileUpdateProgressReceiver.RESULT_STORED),
                download("/theme.json", OtaPackageType.Theme, target));

        // The stored file matches the served body byte for byte.
        assertEquals(THEME, Files.readString(target.toPath()));
        assertTrue(mProgress.size() > 1);
        // Each report is strictly higher than the one before, so no percentage repeats or goes
        // back.
        for (int i = 1; i < mProgress.size(); i++) {
            assertTrue(mProgress.get(i) > mProgress.get(i - 1));
        }
        // The last report may stop short of 100; only the upper bound is checked.
        assertTrue(mProgress.get(mProgress.size() - 1) <= 100);
    }

    @Test
    public void responseRules() throws Exception {
        File target = new File(mApp.getFilesDir(), "theme.json");
        // Stores the file and its ETag v1; this result isn't checked here.
        download("/theme.json", OtaPackageType.Theme, target);
        // Changing the local copy shows whether the next download overwrites it.
        Files.writeString(target.toPath(), "kept");

        // The stored ETag is sent again and the server answers 304: the file stays.
        assertEquals(List.of(FileUpdateProgressReceiver.RESULT_NOT_MODIFIED),
                download("/theme.json", OtaPackageType.Theme, target));
        assertEquals("kept", Files.readString(target.toPath()));

        // Another status fails; so does a blank JS bundle, which is not stored.
        File bundle = new File(mApp.getFilesDir(), "bundle.js");
        assertEquals(List.of(FileUpdateProgressReceiver.RESULT_FAILED),
                download("/broken", OtaPackageType.Theme, bundle));
        assertEquals(List.of(FileUpdateProgressReceiver.RESULT_FAILED),
                download("/blank", OtaPackageType.JsBundle, bundle));
        // bundle.js was never created, since both failed downloads left nothing at the target.
        assertFalse(bundle.exists());
    }

    @Test
    public void backgroundJobStoresFile() throws Exception {
        File target = new File(mApp.getFilesDir(), "background.json");
        // With job id 9 this schedules a JobScheduler job instead of starting the service at once.
        FileUpdateIntentService.startUpdateOnBackground(mApp, 9, mUrl + "/theme.json", target.getPath(),
                OtaPackageType.Theme);

        // The pending job names its service class, which the test loads by name.
        JobInfo job = mApp.getSystemService(JobScheduler.class).getPendingJob(9);
        @SuppressWarnings("unchecked")
        Class<JobService> type = (Class<JobService>) Class.forName(job.getService().getClassName());
        JobService service = Robolectric.setupService(type);
        // true means the work goes on after onStartJob returns; the parameters carry job id 9 and
        // the job's extras, with the rest null or false.
        assertTrue(service.onStartJob(new JobParameters(null, null, 9, job.getExtras(), null, null, 0,
                false, false, false, null, null, null)));
        ShadowJobService shadow = Shadow.extract(service);
        // The job reports itself finished once the download ends, which the shadow records.
        waitFor(shadow::getIsJobFinished);

        assertEquals(THEME, Files.readString(target.toPath()));
        // Exactly one LanravoAssetManager line reports job 9 finished with status 200.
        assertEquals(1, logged("LanravoAssetManager", "Background update 9 finished: 200"));
    }
}
