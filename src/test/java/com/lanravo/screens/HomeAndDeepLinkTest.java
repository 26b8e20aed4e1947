/*
 * Robolectric tests that build HomeActivity through an ActivityController, then check which
 * fragment sits in its containers after JS-side navigation requests, back presses and deep-link
 * intents. Each test keeps its controller in mHome, so the @After method can tear the activity
 * down and clear the stored user before the next test. The screen helper idles the main looper
 * before it reads the destination container, because transactions posted by navigation commit only
 * when the looper runs. Deep-link tests run DeepLinkDispatcherActivity, then read the pending
 * intent or host on the component's deep-link util, which a home built afterwards consumes and
 * clears.
 */
package com.lanravo.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebView;

import androidx.fragment.app.Fragment;

import com.lanravo.Lanravo;
import com.lanravo.LanravoApplicationDelegate;
import com.lanravo.R;
import com.lanravo.SdkTestCase;
import com.lanravo.activity.DeepLinkDispatcherActivity;
import com.lanravo.activity.LoadingActivity;
import com.lanravo.activity.home.HomeActivity;
import com.lanravo.context.LanravoContext;
import com.lanravo.fragment.FAQFragment;
import com.lanravo.fragment.ReactHomeFragment;
import com.lanravo.model.User;
import com.lanravo.react.modules.LanravoModule;
import com.lanravo.storage.LanravoUserPreferences;
import com.lanravo.util.LanravoConstants;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * HomeActivity with ReactHomeFragment, tab requests reaching the JS side through
 * LanravoModule, back handling, and deep links through DeepLinkDispatcherActivity.
 */
public class HomeAndDeepLinkTest extends SdkTestCase {
    /**
     * Controller of the home last built by home(). It stays null until a test calls it, and
     * teardown then skips destruction.
     */
    private ActivityController<HomeActivity> mHome;

    @After
    public void closeHome() {
        // Pause, stop and destroy follow the lifecycle order, so the home is fully gone before the
        // next test builds another one.
        if (mHome != null) {
            mHome.pause().stop().destroy();
        }
        // deepLinkWaitsForHomeThenOpensHelp stores a user, so the user is cleared here to keep
        // that signed-in state out of later tests.
        LanravoUserPreferences.instance(RuntimeEnvironment.getApplication()).updateUser(null);
    }

    private HomeActivity home() {
        // setup() runs create, start, post-create, resume and visible, so the returned activity is
        // already resumed.
        mHome = Robolectric.buildActivity(HomeActivity.class).setup();
        return mHome.get();
    }

    private static Fragment screen(HomeActivity home) {
        // findFragmentById gives null when the container is empty, which the tests assert after a
        // back press or an unknown destination.
        shadowOf(Looper.getMainLooper()).idle();
        return home.getSupportFragmentManager().findFragmentById(R.id.home_destination_container);
    }

    /** Waits until the help screen has its article, so no request is left running. */
    private static void helpLoaded(HomeActivity home) {
        // Requires the destination container to hold the help screen; a null screen would fail
        // here before any wait.
        WebView body = screen(home).getView().findViewById(R.id.skz_faq_context_body);
        // The shadow's last loadDataWithBaseURL call stays null until the fragment has put its
        // article into the WebView.
        waitFor(() -> shadowOf(body).getLastLoadDataWithBaseURL() != null);
    }

    private static Intent link(String uri) {
        // The link travels as the intent's data URI; deepLinkExtraOpensOnLiveHomeThenOnNewHome
        // sends it as an extra instead.
        return new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
    }

    @Test
    public void homeHostsReactHomeAndTabsReachJs() {
        HomeActivity home = home();
        // The React home fills home_container, while destinations opened later go into
        // home_destination_container.
        assertTrue(home.getSupportFragmentManager().findFragmentById(R.id.home_container) instanceof ReactHomeFragment);
        assertNotNull(LanravoModule.getInstance());
        // With no JS engine running the request is kept, then sent when a React context starts.
        ReactHomeFragment.goToMatchSelect();
        // The finally block below clears active even when a step throws, so the recorder takes no
        // further events after this test.
        JsRecorder js = new JsRecorder(home);
        try {
            // Starting a React context with the recorder sends the tab request kept from
            // goToMatchSelect, so PLAY is recorded before the two calls below.
            LanravoApplicationDelegate.getReactController().onReactContextInitialized(js);
            ReactHomeFragment.gotoStore(100);
            ReactHomeFragment.switchToTab(ReactHomeFragment.Tab.LEAGUES);
        } finally {
            js.active = false;
        }
        List<String> tabs = new ArrayList<>();
        for (String event : js.events) {
            // Only switch-tab events are kept, each cut after its first '=': an event of
            // SWITCH_TO_TAB plus "=STORE" adds "STORE".
            if (event.startsWith(LanravoConstants.SWITCH_TO_TAB + "=")) {
                tabs.add(event.substring(event.indexOf('=') + 1));
            }
        }
        // Only the last three are compared, because other switch-tab events may come earlier. The
        // expected order is PLAY from the kept request, then STORE from gotoStore(100), then
        // LEAGUES.
        assertEquals(Arrays.asList("PLAY", "STORE", "LEAGUES"), tabs.subList(tabs.size() - 3, tabs.size()));
        // A destination the home does not know is ignored.
        LanravoModule.getInstance().navigateTo("Nowhere");
        // The unknown destination leaves the destination container empty.
        assertNull(screen(home));
    }

    @Test
    public void homeBackClosesScreenThenLeaves() {
        HomeActivity home = home();
        LanravoModule.getInstance().navigateTo(LanravoConstants.FAQ);
        assertTrue(screen(home) instanceof FAQFragment);
        helpLoaded(home);
        // The first back press only pops the open screen and leaves the activity running; the
        // second one finishes it.
        home.onBackPressed();
        assertNull(screen(home));
        assertFalse(home.isFinishing());
        home.onBackPressed();
        assertTrue(home.isFinishing());
    }

    @Test
    public void deepLinkWaitsForHomeThenOpensHelp() {
        // A home left over from earlier is rebuilt and destroyed here, so the link below is
        // dispatched while no home is running.
        if (HomeActivity.getHomeActivity() != null) {
            home();
            mHome.pause().stop().destroy();
        }
        LanravoContext.clearCurrentMatch();
        // A signed-in user with id u1 is stored before the link is dispatched.
        LanravoUserPreferences.instance(RuntimeEnvironment.getApplication())
                .updateUser(Lanravo.GSON.fromJson("{\"id\":\"u1\",\"username\":\"player1\"}", User.class));
        DeepLinkDispatcherActivity dispatcher = Robolectric.buildActivity(DeepLinkDispatcherActivity.class,
                link("lanravo://FAQ")).setup().get();
        // The dispatcher finishes itself within setup().
        assertTrue(dispatcher.isFinishing());
        // The SDK (or, for Unity, the game) is started unless loading already runs.
        assertTrue(LoadingActivity.getInstance() != null || nextStarted(dispatcher) != null);
        // With no home running, the link is kept as a pending intent.
        assertNotNull(LanravoApplicationDelegate.getComponent().deepLinkUtil().pendingDeepLinkIntent);

        HomeActivity home = home();
        assertTrue(screen(home) instanceof FAQFragment);
        // Building the home opened the help screen and cleared the pending intent.
        assertNull(LanravoApplicationDelegate.getComponent().deepLinkUtil().pendingDeepLinkIntent);
        helpLoaded(home);
    }

    @Test
    public void deepLinkOnLiveHomeBeforeTutorial() {
        HomeActivity home = home();
        LanravoContext.clearCurrentMatch();
        // The match stream tutorial is not seen: a plain link is dropped, a skipFTUE link opens.
        Robolectric.buildActivity(DeepLinkDispatcherActivity.class, link("lanravo://FAQ")).setup();
        // This test never marks the tutorial as seen, so the plain link leaves the destination
        // container empty.
        assertNull(screen(home));
        Robolectric.buildActivity(DeepLinkDispatcherActivity.class, link("lanravo://faq?skipFTUE=1")).setup();
        // The skipFTUE=1 link opens the help screen, even though its host is written in lower
        // case.
        assertTrue(screen(home) instanceof FAQFragment);
        helpLoaded(home);
    }

    @Test
    public void deepLinkExtraOpensOnLiveHomeThenOnNewHome() {
        SharedPreferences prefs = sdkPreferences("mPrefs");
        // commit() writes synchronously, so the flag is stored before the home reads it. The last
        // line of the test removes it again.
        prefs.edit().putBoolean(LanravoConstants.SKZ_FTUE_MATCH_STREAM_TUTORIAL_VIEWED, true).commit();
        LanravoContext.clearCurrentMatch();
        // This intent carries the link in EXTRA_DEEP_LINK and has no data URI.
        Intent fromAd = new Intent().putExtra(DeepLinkDispatcherActivity.EXTRA_DEEP_LINK, "lanravo://FAQ");
        HomeActivity home = home();
        mHome.pause();
        // The link is dispatched while the home is paused, and the help screen is checked only
        // after the home resumes.
        Robolectric.buildActivity(DeepLinkDispatcherActivity.class, fromAd).setup();
        mHome.resume();
        assertTrue(screen(home) instanceof FAQFragment);
        helpLoaded(home);
        mHome.pause().stop().destroy();

        // The same intent is dispatched again with no home running, so the new home below must
        // open the help screen from the pending state.
        Robolectric.buildActivity(DeepLinkDispatcherActivity.class, fromAd).setup();
        home = home();
        assertTrue(screen(home) instanceof FAQFragment);
        // After the new home consumes the link, the pending host is cleared.
        assertNull(LanravoApplicationDelegate.getComponent().deepLinkUtil().pendingDeepLinkHost);
        helpLoaded(home);
        prefs.edit().remove(LanravoConstants.SKZ_FTUE_MATCH_STREAM_TUTORIAL_VIEWED).commit();
    }
}
