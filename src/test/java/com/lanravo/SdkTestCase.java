/*
 * Base class for SDK tests under Robolectric. Before each test it starts a GameServer on loopback
 * and writes its address into every SharedPreferences the SDK may read; after each test it stops
 * the server. Subclasses drive the SDK and then poll with waitFor, which pumps the main looper so
 * posted callbacks and network answers can arrive. The other helpers build on that loop: signIn
 * and waitForStart wait on a flag or a started activity. settings, closedPort and logged give
 * tests fake settings, an unreachable port and log counts, and the nested classes record what the
 * React and Cordova sides receive.
 */
package com.lanravo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.facebook.react.bridge.JavaScriptModule;
import com.facebook.react.bridge.ReactContext;
import com.lanravo.api.LanravoCallback;
import com.lanravo.model.SettingCell;
import com.lanravo.react.modules.LanravoModule;
import com.lanravo.server.GameServer;
import com.lanravo.storage.LanravoPreferences;
import com.lanravo.util.LoginUtil;
import com.squareup.picasso.PicassoProvider;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import retrofit.LanravoError;

/**
 * Starts the game server stand-in on a free loopback port and points the SDK at it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class SdkTestCase {
    /** The log tag of the SDK's event tracker. */
    protected static final String TRACKER = "TRACK_MANAGER";
    /**
     * A new server is started for each test. Subclasses read and change server.data() while
     * holding this object's monitor.
     */
    protected GameServer server;

    @Before
    public void startServer() {
        // Sends platform log output to the console, so the SDK's logging shows up with a failing
        // test.
        ShadowLog.stream = System.out;
        // The platform creates the manifest's content providers at start; Robolectric leaves it to us.
        Robolectric.setupContentProvider(PicassoProvider.class);
        server = GameServer.start();
        pointSdkAt(server.url());
    }

    /**
     * Sets the server address. Robolectric gives each test a new application, while the SDK's
     * singletons keep the one they started with, so every context they hold gets it.
     */
    protected static void pointSdkAt(String url) {
        // Covers three contexts: this test's application, the one the application delegate kept,
        // and the one held by the preferences singleton. Any of them may be null and is then
        // skipped.
        List<Context> contexts = new ArrayList<>();
        contexts.add(RuntimeEnvironment.getApplication());
        contexts.add(LanravoApplicationDelegate.getContext());
        contexts.add(sdkPreferences("mContext"));
        for (Context context : contexts) {
            if (context != null) {
                // commit writes synchronously, unlike apply, so the SDK's next call already sees
                // the new host.
                PreferenceManager.getDefaultSharedPreferences(context)
                        .edit().putString(LanravoPreferences.DEBUG_HTTP_HOST, url).commit();
            }
        }
    }

    /** A field of the LanravoPreferences singleton, which outlives each test's application. */
    @SuppressWarnings("unchecked")
    protected static <T> T sdkPreferences(String name) {
        // Reads a private field by reflection. A missing or inaccessible field fails the test with
        // an AssertionError instead of returning null.
        try {
            Field field = LanravoPreferences.class.getDeclaredField(name);
            field.setAccessible(true);
            return (T) field.get(LanravoPreferences.instance(RuntimeEnvironment.getApplication()));
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Runs the main looper until the condition holds, for at most ten seconds. */
    protected static void waitFor(BooleanSupplier condition) {
        // The deadline is measured in wall-clock time, so a condition that never holds stops the
        // test after about ten seconds, however many loops that takes.
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            // Each pass moves the paused main looper forward by 50 ms, which runs delayed messages
            // such as retries. It then sleeps 20 ms so work on other threads can progress.
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Signs player1 in through the SDK's sign-in call and waits for the answer. */
    protected static void signIn(Activity activity) {
        signIn(activity, "player1", "secret1");
    }

    /** Signs the player in through the SDK's sign-in call and waits for the answer. */
    protected static void signIn(Activity activity, String username, String password) {
        // A one-element array lets the anonymous callback set a flag that the waitFor lambda below
        // can read.
        boolean[] done = new boolean[1];
        LoginUtil.getInstance(activity).loginWithAnonymousArchival(username, password, activity, true, true,
                new LanravoCallback<Activity>(activity) {
                    @Override
                    public void success(Activity result) {
                        done[0] = true;
                    }

                    @Override
                    public void failure(LanravoError error) {
                        // A failure answer throws an AssertionError that carries the SDK's error.
                        throw new AssertionError(error);
                    }
                });
        waitFor(() -> done[0]);
    }

    /** Replaces the stored server settings, as the loading screen does. */
    protected static void settings(Map<String, String> values) {
        List<Map<String, String>> cells = new ArrayList<>();
        // Each entry becomes an object with key and value, so {a=1} turns into
        // [{"key":"a","value":"1"}]. The Gson round trip then turns that list into SettingCell
        // objects.
        values.forEach((key, value) -> cells.add(Map.of("key", key, "value", value)));
        LanravoPreferences.instance().updateSettings(Lanravo.GSON.fromJson(Lanravo.GSON.toJson(cells), SettingCell[].class));
    }

    /** A loopback port that nothing listens on. */
    protected static int closedPort() throws IOException {
        // Port 0 asks the system for a free port. The socket is closed when this returns, so
        // nothing is listening on that port afterwards.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            return socket.getLocalPort();
        }
    }

    /** A started React context whose JS side records the device events it receives. */
    public static class JsRecorder extends ReactContext {
        public final List<String> events = new ArrayList<>();
        public boolean active = true;

        public JsRecorder(Context base) {
            super(base);
        }

        @Override
        public boolean hasActiveCatalystInstance() {
            // Lets a test make the context report that no JS instance is running.
            return active;
        }

        @Override
        public <T extends JavaScriptModule> T getJSModule(Class<T> type) {
            // Every JS module is a proxy, and every call on it records its first two arguments as
            // "first=second". For example, a call with ("score", 5) records "score=5".
            return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type},
                    (proxy, method, args) -> events.add(args[0] + "=" + args[1])));
        }
    }

    /** A game's cross-platform delegate: GameUtils finds its methods by reflection. */
    public static class CordovaBridge {
        /**
         * Holds the JSON the SDK passes to onMatchWillBegin when a match is about to start.
         */
        public String matchJson;
        /**
         * Becomes true once the SDK calls onLanravoWillExit.
         */
        public boolean exited;

        public void onMatchWillBegin(String json) {
            matchJson = json;
        }

        public void onLanravoWillExit() {
            exited = true;
        }
    }

    /** How many messages that contain the text the tag has logged in this test. */
    protected static long logged(String tag, String text) {
        // Counts every log entry for the tag whose message contains the text anywhere, so a
        // shorter text also matches longer messages.
        return ShadowLog.getLogsForTag(tag).stream().filter(log -> log.msg.contains(text)).count();
    }

    /** The SDK's native module, created as the home screen creates it (once per process). */
    protected static LanravoModule module(Activity activity) {
        // The module instance is read only after attachHome has run.
        LanravoApplicationDelegate.getReactController().attachHome(activity);
        return LanravoModule.getInstance();
    }

    /** The activity that the given one started last, or null. */
    protected static Intent nextStarted(Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }

    /** Waits until from starts an activity of the given class; returns the last such intent. */
    protected static Intent waitForStart(Activity from, Class<?> type) {
        Intent[] next = new Intent[1];
        waitFor(() -> {
            // Robolectric queues started intents and each call removes one. This loop drains the
            // whole queue on each poll, drops intents of other classes and keeps the last match.
            for (Intent i = nextStarted(from); i != null; i = nextStarted(from)) {
                if (type.getName().equals(i.getComponent().getClassName())) {
                    next[0] = i;
                }
            }
            return next[0] != null;
        });
        return next[0];
    }
}
