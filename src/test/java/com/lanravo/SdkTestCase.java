package com.lanravo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;

import org.robolectric.RuntimeEnvironment;

import com.lanravo.server.GameServer;
import com.squareup.picasso.PicassoProvider;
import com.lanravo.storage.LanravoPreferences;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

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
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .edit().putString(LanravoPreferences.DEBUG_HTTP_HOST, server.url()).commit();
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

    /** The activity that the given one started last, or null. */
    protected static Intent nextStarted(Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }
}
