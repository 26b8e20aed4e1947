package com.lanravo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.lanravo.api.LanravoCallback;
import com.lanravo.react.modules.LanravoModule;
import com.lanravo.server.GameServer;
import com.lanravo.storage.LanravoPreferences;
import com.lanravo.util.LoginUtil;
import com.squareup.picasso.PicassoProvider;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import retrofit.LanravoError;

/**
 * Starts the game server stand-in on a free loopback port and points the SDK at it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class SdkTestCase {
    protected GameServer server;

    @Before
    public void startServer() {
        org.robolectric.shadows.ShadowLog.stream = System.out;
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
        List<Context> contexts = new ArrayList<>();
        contexts.add(RuntimeEnvironment.getApplication());
        contexts.add(LanravoApplicationDelegate.getContext());
        try {
            Field field = LanravoPreferences.class.getDeclaredField("mContext");
            field.setAccessible(true);
            contexts.add((Context) field.get(LanravoPreferences.instance(RuntimeEnvironment.getApplication())));
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        for (Context context : contexts) {
            if (context != null) {
                PreferenceManager.getDefaultSharedPreferences(context)
                        .edit().putString(LanravoPreferences.DEBUG_HTTP_HOST, url).commit();
            }
        }
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Runs the main looper until the condition holds, for at most ten seconds. */
    protected static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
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
        boolean[] done = new boolean[1];
        LoginUtil.getInstance(activity).loginWithAnonymousArchival("player1", "secret1", activity, true, true,
                new LanravoCallback<Activity>(activity) {
                    @Override
                    public void success(Activity result) {
                        done[0] = true;
                    }

                    @Override
                    public void failure(LanravoError error) {
                        throw new AssertionError(error);
                    }
                });
        waitFor(() -> done[0]);
    }

    /** The SDK's native module, created as the home screen creates it (once per process). */
    protected static LanravoModule module(Activity activity) {
        LanravoApplicationDelegate.getReactController().attachHome(activity);
        return LanravoModule.getInstance();
    }

    /** The activity that the given one started last, or null. */
    protected static Intent nextStarted(Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }
}
