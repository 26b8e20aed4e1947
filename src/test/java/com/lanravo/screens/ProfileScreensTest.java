/*
 * Robolectric tests that open destinations on a signed-in HomeActivity through
 * LanravoModule.navigateTo. Each checks both the screen and the test server's JSON, whose first
 * user is the signed-in player1. open, tagged, confirm and row idle the main looper or poll with
 * waitFor before they touch fragments, dialogs or list rows, because fragment commits, server
 * answers and layout arrive later. Several tests hold the server's answers until the activity has
 * been recreated, so the rebuilt screens must still load. Robolectric's clock decides timing:
 * idleFor moves it, and the debug-menu test moves it inside a server handler so the measured ping
 * comes out as exactly 42.
 */
package com.lanravo.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;
import com.lanravo.Lanravo;
import com.lanravo.R;
import com.lanravo.SdkTestCase;
import com.lanravo.activity.home.HomeActivity;
import com.lanravo.fragment.ShoutoutsFragment;
import com.lanravo.fragment.TrophyHomeFragment;
import com.lanravo.fragment.dialog.GeneralAlertDialog;
import com.lanravo.model.ReplaySettings;
import com.lanravo.react.modules.LanravoModule;
import com.lanravo.storage.LanravoPreferences;
import com.lanravo.storage.LanravoUserPreferences;
import com.lanravo.util.LanravoConstants;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;


/**
 * Screens opened on a signed-in home: trophies (list, filters, claim), shoutouts (profile,
 * list, activate, not-enough-Z, purchase), replay beta settings and the debug menu.
 */
public class ProfileScreensTest extends SdkTestCase {
    /**
     * The home built by open() or by a test. It is set to null once a test has destroyed the home
     * itself, so teardown does not destroy it twice.
     */
    private ActivityController<HomeActivity> mHome;

    @After
    public void signOut() {
        if (mHome != null) {
            mHome.pause().stop().destroy();
        }
        LanravoUserPreferences prefs = LanravoUserPreferences.instance(RuntimeEnvironment.getApplication());
        prefs.updateUser(null);
        // Both the user and the access token are cleared, so the next test starts signed out.
        prefs.setAccessToken(null);
    }

    /** Signs player1 in on a new home screen, whose React side asks for the destination. */
    @SuppressWarnings("unchecked")
    private <T extends Fragment> T open(String destination) {
        // A new home is built for every call, so each test gets a freshly signed-in home.
        mHome = Robolectric.buildActivity(HomeActivity.class).setup();
        HomeActivity home = mHome.get();
        signIn(home);
        LanravoModule.getInstance().navigateTo(destination);
        shadowOf(Looper.getMainLooper()).idle();
        // Screens are added under their destination name as tag. The unchecked cast means a wrong
        // T fails only where the caller assigns the result.
        return (T) home.getSupportFragmentManager().findFragmentByTag(destination);
    }

    private Fragment tagged(String tag) {
        // Idling first makes pending commits and dismissals visible; the result is null when
        // nothing holds the tag.
        shadowOf(Looper.getMainLooper()).idle();
        return mHome.get().getSupportFragmentManager().findFragmentByTag(tag);
    }

    /** Presses the positive button of the dialog shown under the tag. */
    private void confirm(String tag) {
        waitFor(() -> tagged(tag) != null);
        ((AlertDialog) ((DialogFragment) tagged(tag)).getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The list's row at a position once the list has laid it out. */
    private static View row(RecyclerView list, int position) {
        // findViewHolderForAdapterPosition gives null until the list has laid out that position.
        waitFor(() -> list.findViewHolderForAdapterPosition(position) != null);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private JsonObject user() {
        // The server's first user, the one signed in, whose fields the tests read after each
        // server call.
        return server.data().getAsJsonArray("users").get(0).getAsJsonObject();
    }

    @Test
    public void trophyClaimReachesServer() {
        TrophyHomeFragment trophies = open(LanravoConstants.ACHIEVEMENTS_MENU);
        RecyclerView list = trophies.getRecyclerView();
        row(list, 0).findViewById(R.id.trophy_claim_button).performClick();
        // The claim is counted as done only when the server's trophy_states entry for tr1 reads
        // CLAIMED.
        waitFor(() -> "CLAIMED".equals(user().getAsJsonObject("trophy_states").get("tr1").getAsString()));
        confirm("claimed");
        // The claimed trophy leaves the upcoming list, which goes from 2 items to 1.
        assertEquals(1, list.getAdapter().getItemCount());
        // The progress label moves from the "1/3" seen on a plain load to "2/3".
        waitFor(() -> "2/3".equals(text(trophies, R.id.skz_trophy_progress_lbl)));
    }

    @Test
    public void trophyFiltersAndOrder() {
        TrophyHomeFragment trophies = open(LanravoConstants.ACHIEVEMENTS_MENU);
        RecyclerView list = trophies.getRecyclerView();
        // Upcoming (default): every trophy but the claimed one, the awarded one first.
        waitFor(() -> list.getAdapter() != null);
        assertEquals(2, list.getAdapter().getItemCount());
        // The awarded trophy is first and is the only one with a visible claim button.
        assertEquals(View.VISIBLE, row(list, 0).findViewById(R.id.trophy_claim_button).getVisibility());
        assertEquals(View.GONE, row(list, 1).findViewById(R.id.trophy_claim_button).getVisibility());
        // The completed filter shows the single claimed trophy and marks its tab selected;
        // upcoming then shows 2 items again.
        trophies.getView().findViewById(R.id.COMPLETED).performClick();
        assertEquals(1, list.getAdapter().getItemCount());
        assertTrue(trophies.getView().findViewById(R.id.COMPLETED).isSelected());
        trophies.getView().findViewById(R.id.UPCOMING).performClick();
        assertEquals(2, list.getAdapter().getItemCount());
        // The first awarded trophy brings the tutorial, whose claim button claims it.
        confirm("tutorial");
        waitFor(() -> tagged("claimed") != null);
        // The tutorial's confirm button sends the claim, so tr1 is CLAIMED on the server.
        assertEquals("CLAIMED", user().getAsJsonObject("trophy_states").get("tr1").getAsString());
    }

    @Test
    public void trophiesLoadWhenTurnedDuringFirstFetch() {
        mHome = Robolectric.buildActivity(HomeActivity.class).setup();
        signIn(mHome.get());
        // The server holds its answers until the screen has turned.
        synchronized (server) {
            // Holding the server's lock across the navigation and the recreate stops the first
            // fetch from finishing until the activity has been rebuilt.
            LanravoModule.getInstance().navigateTo(LanravoConstants.ACHIEVEMENTS_MENU);
            shadowOf(Looper.getMainLooper()).idle();
            mHome.recreate();
        }
        // After the recreate the screen is found again under the same tag.
        TrophyHomeFragment trophies = (TrophyHomeFragment) tagged(LanravoConstants.ACHIEVEMENTS_MENU);
        // The rebuilt screen reaches the same state as a plain load: "1/3" and two upcoming
        // trophies.
        waitFor(() -> "1/3".equals(text(trophies, R.id.skz_trophy_progress_lbl)));
        waitFor(() -> trophies.getRecyclerView().getAdapter().getItemCount() == 2);
    }

    @Test
    public void shoutoutProfileListAndActivate() {
        // s2 is added to the owned list before the screen opens, so the list shows it as owned.
        user().getAsJsonArray("owned_shoutouts").add("s2");
        ShoutoutsFragment shoutouts = open(LanravoConstants.SHOUTOUTS);
        RecyclerView list = shoutouts.getRecyclerView();
        // The list and the profile load separately; the taunt text shows that the profile has
        // arrived.
        waitFor(() -> list.getAdapter() != null && "Good game!".equals(text(shoutouts, R.id.skz_shoutout_taunt_text)));
        assertEquals("player1", text(shoutouts, R.id.skz_shoutout_username));
        assertEquals("2/3 collected", text(shoutouts, R.id.skz_shoutout_collected));
        // Five rows, including the divider named in the comment below.
        assertEquals(5, list.getAdapter().getItemCount());
        // s1, divider, s2: activating the owned s2.
        TextView taunt = shoutouts.getView().findViewById(R.id.skz_shoutout_taunt_text);
        // Position 2 is s2; clicking an owned shoutout activates it without a purchase dialog.
        row(list, 2).performClick();
        // Once the user is saved the screen closes.
        waitFor(() -> tagged(LanravoConstants.SHOUTOUTS) == null);
        assertEquals("s2", user().get("active_shoutout").getAsString());
        // The taunt view was taken before the screen closed and now shows s2's text.
        assertEquals("Too easy.", taunt.getText().toString());
    }

    @Test
    public void shoutoutActivatesWhenProfileFailed() {
        // The server fails the profile (it has no trophy list to count); the list still loads.
        server.data().remove("trophies");
        // The profile fails here, but the owned s2 must still activate from the list.
        user().getAsJsonArray("owned_shoutouts").add("s2");
        ShoutoutsFragment shoutouts = open(LanravoConstants.SHOUTOUTS);
        RecyclerView list = shoutouts.getRecyclerView();
        // The test waits for both the list and the error alert raised by the failed profile.
        waitFor(() -> list.getAdapter() != null && tagged(GeneralAlertDialog.TAG) != null);
        ((DialogFragment) tagged(GeneralAlertDialog.TAG)).dismiss();
        TextView taunt = shoutouts.getView().findViewById(R.id.skz_shoutout_taunt_text);
        // Activation works as in shoutoutProfileListAndActivate, even though the profile never
        // loaded.
        row(list, 2).performClick();
        waitFor(() -> tagged(LanravoConstants.SHOUTOUTS) == null);
        assertEquals("s2", user().get("active_shoutout").getAsString());
        assertEquals("Too easy.", taunt.getText().toString());
    }

    @Test
    public void shoutoutPriceRules() {
        ShoutoutsFragment shoutouts = open(LanravoConstants.SHOUTOUTS);
        RecyclerView list = shoutouts.getRecyclerView();
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 5);
        // s3 costs 500 with a balance of 100: the not-enough-Z alert, nothing bought.
        row(list, 4).performClick();
        // The alert for the 500-cost s3 against a balance of 100; nothing is sent to the server.
        GeneralAlertDialog alert = (GeneralAlertDialog) tagged(GeneralAlertDialog.TAG);
        assertEquals("Not enough Z", ((TextView) alert.getDialog().findViewById(R.id.Not_Enough_Z)).getText().toString());
        alert.dismiss();
        // s2 costs 50: the purchase dialog buys and activates it.
        row(list, 2).performClick();
        // Confirming the purchase dialog buys s2 and activates it.
        confirm("shoutout_purchase_dialog");
        waitFor(() -> tagged(LanravoConstants.SHOUTOUTS) == null);
        assertEquals("s2", user().get("active_shoutout").getAsString());
        // The balance was 100 and s2 costs 50, so 50 remains; the tolerance is there because the
        // value is read as a double.
        assertEquals(50.0, user().get("z_balance").getAsDouble(), 0.001);
    }

    private static String text(Fragment fragment, int id) {
        // EditText extends TextView, so this also reads the replay screen's edit fields.
        return ((TextView) fragment.getView().findViewById(id)).getText().toString();
    }

    @Test
    public void replayBetaStoresEditedSettings() {
        // The port is the text after the URL's last colon, so a URL ending in ":8080" gives
        // "8080". It points the replay host's ping at the test server.
        String port = server.url().substring(server.url().lastIndexOf(':') + 1);
        LanravoPreferences prefs = LanravoPreferences.instance(RuntimeEnvironment.getApplication());
        prefs.updateReplaySettings(Lanravo.GSON.fromJson("{\"bit_rate\":1000,\"frame_rate\":30,\"key_frame_interval\":2,"
                + "\"scale\":\"1.0\",\"host\":\"127.0.0.1\",\"port\":" + port + "}", ReplaySettings.class));
        Fragment replay = open(LanravoConstants.REPLAY_BETA);
        try {
            assertEquals("1000", text(replay, R.id.edit_bit_rate));
            ((EditText) replay.getView().findViewById(R.id.edit_bit_rate)).setText("2500");
            ((EditText) replay.getView().findViewById(R.id.edit_scale)).setText("0.5");
            // Syncing saves the edited bit rate and scale and keeps the frame rate of 30 that was
            // never touched.
            replay.getView().findViewById(R.id.button_sync_settings).performClick();
            assertEquals(2500, prefs.getReplaySettings().getBitRate());
            assertEquals("0.5", prefs.getReplaySettings().getScale());
            assertEquals(30, prefs.getReplaySettings().getFrameRate());
            // A cleared number saves nothing.
            ((EditText) replay.getView().findViewById(R.id.edit_bit_rate)).setText("");
            // With the bit-rate field empty, syncing leaves the stored 2500 as it was.
            replay.getView().findViewById(R.id.button_sync_settings).performClick();
            assertEquals(2500, prefs.getReplaySettings().getBitRate());
            replay.getView().findViewById(R.id.radio_always_on).performClick();
            // The always-on radio button stores "alwaysOn".
            assertEquals("alwaysOn", prefs.getReplayRecordingSetting());
            // Both pings (game server and replay host) report a time. They pause while another
            // screen covers this one, go on when it closes, and stop with the screen and with home.
            waitFor(() -> text(replay, R.id.text_ts_ping).length() > 0 && text(replay, R.id.text_wowza_ping).length() > 0);
            // The debug menu now covers the replay screen.
            mHome.get().showDestination(LanravoConstants.DEBUG_MENU);
            // The number of ping-started log lines is taken before the clock moves, so the check
            // below can compare against it.
            long pings = logged("Replay Beta", "ping TS started");
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
            // Six seconds on the clock add no new pings, because pinging is paused while the
            // screen is covered.
            assertEquals(pings, logged("Replay Beta", "ping TS started"));
            mHome.get().getSupportFragmentManager().popBackStackImmediate();
            // Popping the debug menu uncovers the replay screen, and its TS ping reports a time
            // again.
            waitFor(() -> text(replay, R.id.text_ts_ping).length() > 0);
            mHome.get().getSupportFragmentManager().popBackStackImmediate();
            mHome.pause().stop().destroy();
            // The home is already destroyed, so mHome is set to null to keep teardown from
            // destroying it again.
            mHome = null;
            // The clock moves on after the destroy, so any ping timer left behind would run now,
            // inside this test.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        } finally {
            // The settings are reset in finally, so they are cleared even when an assertion fails.
            prefs.updateReplaySettings(null);
            prefs.setReplayRecordingSetting(null);
        }
    }

    @Test
    public void debugMenuShowsInfoAndTogglesFlag() throws Exception {
        // A game server whose status answer comes 42 ms later, on Robolectric's clock.
        HttpServer slow = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        slow.createContext("/status/available", exchange -> {
            // The clock moves forward inside the handler, before the answer goes out, so the ping
            // measured on that clock is exactly 42 ms.
            ShadowSystemClock.advanceBy(Duration.ofMillis(42));
            // Status 200 with a response length of -1 sends no body.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        slow.start();
        mHome = Robolectric.buildActivity(HomeActivity.class).setup();
        signIn(mHome.get());
        pointSdkAt("http://127.0.0.1:" + slow.getAddress().getPort());
        // The ping is timed on Robolectric's clock: frames wait for the clock instead of moving it.
        ShadowChoreographer.setPaused(true);
        LanravoModule.getInstance().navigateTo(LanravoConstants.DEBUG_MENU);
        Fragment debug = tagged(LanravoConstants.DEBUG_MENU);
        String info = text(debug, R.id.debug_menu_text);
        assertTrue(info, info.contains("player1") && info.contains(debug.getActivity().getPackageName()));
        LanravoPreferences prefs = LanravoPreferences.instance(null);
        // The flag is toggled twice, so the test leaves logging as it found it, and each click
        // must flip the stored value.
        boolean logging = prefs.getLoggingStatus();
        debug.getView().findViewById(R.id.debug_menu_toggle_logging).performClick();
        assertNotEquals(logging, prefs.getLoggingStatus());
        debug.getView().findViewById(R.id.debug_menu_toggle_logging).performClick();
        assertEquals(logging, prefs.getLoggingStatus());
        // The ping is awaited without moving the clock. The screen redraws with the measured ping
        // once the IP lookup and the ping are done.
        for (long end = System.currentTimeMillis() + 10_000; logged("LanravoModule", "Ping:") == 0
                && System.currentTimeMillis() < end; ) {
            // The loop polls in real time, for at most 10 s, without idling the looper, so the
            // clock moves only in the handler.
            Thread.sleep(10);
        }
        // The value 42 comes from the handler's clock advance.
        waitFor(() -> text(debug, R.id.debug_menu_text).contains("Recent ping: 42\n"));
        slow.stop(0);
    }

    @Test
    public void debugMenuAnswersAfterTheScreenTurned() throws Exception {
        // A game server that holds its ping answer until the screen has turned.
        CountDownLatch turned = new CountDownLatch(1);
        // Its handler thread blocks on the latch, so the ping answer is sent only after the
        // recreate below.
        HttpServer held = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        held.createContext("/status/available", exchange -> {
            try {
                turned.await();
            } catch (InterruptedException e) {
                // The interrupt flag is set again so the handler thread can still see it.
                Thread.currentThread().interrupt();
            }
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        held.start();
        mHome = Robolectric.buildActivity(HomeActivity.class).setup();
        signIn(mHome.get());
        pointSdkAt("http://127.0.0.1:" + held.getAddress().getPort());
        LanravoModule.getInstance().navigateTo(LanravoConstants.DEBUG_MENU);
        // The force-update press starts a refresh on the first menu before the activity turns.
        tagged(LanravoConstants.DEBUG_MENU).getView().findViewById(R.id.debug_menu_force_update).performClick();
        // The recreate happens while the ping is still waiting for its answer.
        mHome.recreate();
        // Releasing the latch answers the held ping after the first menu is gone.
        turned.countDown();
        // The first menu's refresh and its spinner's timer come back after that menu has gone.
        waitFor(() -> logged("LanravoModule", "Ping:") >= 2 && Thread.getAllStackTraces().keySet().stream()
                .noneMatch(thread -> thread.getName().equals("LanravoPing")));
        // Ten seconds on the clock let the remaining timers run, so the final toast has appeared.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals("Download Should Be Finished", ShadowToast.getTextOfLatestToast());
        // stop(0) shuts the server down without waiting for open exchanges.
        held.stop(0);
    }
}
