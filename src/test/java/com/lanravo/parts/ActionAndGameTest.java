package com.lanravo.parts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.os.Bundle;
import android.os.Looper;

import com.lanravo.Lanravo;
import com.lanravo.LanravoActionManager;
import com.lanravo.SdkTestCase;
import com.lanravo.activity.PassThroughActivity;
import com.lanravo.activity.RelaunchActivity;
import com.lanravo.activity.UnityGameActivity;
import com.lanravo.activity.home.HomeActivity;
import com.lanravo.api.LanravoCallback;
import com.lanravo.context.LanravoContext;
import com.lanravo.model.Match;
import com.lanravo.progression.client.ProgressionClient;
import com.lanravo.storage.LanravoUserPreferences;
import com.lanravo.util.GameUtils;
import com.lanravo.util.LoginUtil;
import com.unity3d.player.UnityPlayer;

import java.time.Duration;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import retrofit.LanravoError;

/**
 * Jobs 19 and 20: log out and the withdraw check (LanravoActionManager); starting and leaving a
 * match (GameUtils native, Unity and Cordova branches, exitLanravo, showProgressionRoom).
 */
public class ActionAndGameTest extends SdkTestCase {

    /** The host game's activity named in the manifest meta-data. */
    public static class GameActivity extends Activity {
    }

    /** A Cordova bridge: GameUtils finds its methods by reflection. */
    public static class CordovaBridge {
        String matchJson;
        boolean exited;

        public void onMatchWillBegin(String json) {
            matchJson = json;
        }

        public void onLanravoWillExit() {
            exited = true;
        }
    }

    @After
    public void clearMatch() {
        LanravoContext.clearCurrentMatch();
        Lanravo.setCordovaDelegate(null, null);
    }

    private static void meta(String key, String value) {
        ApplicationInfo info = shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .getInternalMutablePackageInfo("com.lanravo").applicationInfo;
        if (info.metaData == null) {
            info.metaData = new Bundle();
        }
        info.metaData.putString(key, value);
    }

    private static void signIn(Activity activity) {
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

    private static Match match() {
        return Lanravo.GSON.fromJson("{\"id\":\"m7\",\"tournament\":{\"id\":\"t1\",\"name\":\"Cup\"},"
                + "\"players\":[{\"id\":\"p1\",\"user_id\":\"u1\"}],\"seed\":5}", Match.class);
    }

    @Test
    public void logOutClearsUserAndRelaunches() {
        meta("lanravo_allow_exit", "false");
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        signIn(home);
        assertEquals("u1", LanravoUserPreferences.instance(home).getUser().getId());

        new LanravoActionManager().logOut();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));

        LanravoUserPreferences user = LanravoUserPreferences.instance(home);
        assertNull(user.getUser());
        assertNull(user.getAccessToken());
        assertEquals(RelaunchActivity.class.getName(), nextStarted(home).getComponent().getClassName());
        assertTrue(home.isFinishing());
    }

    @Test
    public void startGameNativeSendsMatchToGameActivity() {
        meta("lanravo_game_activity", GameActivity.class.getName());
        Activity sdk = Robolectric.buildActivity(PassThroughActivity.class).setup().get();
        LanravoContext.setCurrentMatch(match());

        GameUtils.startGame(sdk);

        Intent game = nextStarted(sdk);
        assertEquals(GameActivity.class.getName(), game.getComponent().getClassName());
        assertTrue(game.getBooleanExtra("com.lanravo.sdk.START_MATCH", false));
        assertEquals("m7", ((Match) game.getParcelableExtra("com.lanravo.sdk.MATCH_DATA")).getId());
        assertTrue(sdk.isFinishing());
    }

    @Test
    public void startGameUnityStartsEngineActivityAndNotifiesIt() {
        Activity sdk = Robolectric.buildActivity(PassThroughActivity.class).setup().get();
        LanravoContext.setCurrentMatch(match());

        GameUtils.startGame(sdk);

        assertEquals(UnityGameActivity.class.getName(), nextStarted(sdk).getComponent().getClassName());
        List<String[]> sent = UnityPlayer.getSentMessages();
        assertEquals("OnMatchWillBegin", sent.get(sent.size() - 2)[1]);
        assertEquals("LanravoMatchStarted", sent.get(sent.size() - 1)[1]);
        assertTrue(sdk.isFinishing());
    }
}
