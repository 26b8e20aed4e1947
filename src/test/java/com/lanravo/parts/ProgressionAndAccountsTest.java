/*
 * Tests ProgressionClient and AccountAuthController against the inherited test server, where the
 * signed-in player has user id u1. setUp keeps the settings it read so restoreSettings can write
 * them back after tests that change the rate limit. The call helper turns each callback request
 * into a value the test can assert on directly. The account tests share one file under
 * .lanravo_cache, which accountFile finds, and they take the controller again with getInstance to
 * check what the store kept.
 */
package com.lanravo.parts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;

import com.google.gson.JsonObject;
import com.lanravo.SdkTestCase;
import com.lanravo.activity.PassThroughActivity;
import com.lanravo.model.User;
import com.lanravo.progression.ProgressionCallback;
import com.lanravo.progression.ProgressionValue;
import com.lanravo.progression.client.ProgressionClient;
import com.lanravo.sso.AccountAuthController;
import com.lanravo.sso.LanravoAccount.LanravoAccountManager;
import com.lanravo.storage.LanravoPreferences;
import com.lanravo.storage.LanravoUserPreferences;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;


/**
 * ProgressionClient reads and writes a player's values on the server, by its
 * rules (key count, the refused "Default" namespace, rate limit, sign-in, server errors); the
 * encrypted store of accounts (AccountAuthController over LanravoAccountManager) round trips and
 * starts empty again from a corrupt file.
 */
public class ProgressionAndAccountsTest extends SdkTestCase {
    private Activity mSdk;
    private ProgressionClient mClient;
    /**
     * Settings as read before any test changes them; restoreSettings applies them again so a
     * changed rate limit doesn't carry into the next test.
     */
    private Map<String, String> mSettings;

    @Before
    public void setUp() {
        mSdk = Robolectric.buildActivity(PassThroughActivity.class).setup().get();
        mSettings = LanravoPreferences.instance(mSdk).getSettings();
        signIn(mSdk);
        mClient = new ProgressionClient();
        // Clears the client's own state, such as the request count that rateLimitPerWindow relies
        // on, so earlier requests don't count against this test.
        mClient.resetForTesting();
    }

    @After
    public void restoreSettings() {
        settings(mSettings);
    }

    /** Runs a request; returns the fetched values, "ok" for an update, or the failure message. */
    private static Object call(Consumer<ProgressionCallback> request) {
        // A one-slot array lets the anonymous callback hand back its result, since inner classes
        // can only capture effectively final locals.
        Object[] out = new Object[1];
        request.accept(new ProgressionCallback() {
            @Override
            public void success(Map<String, ProgressionValue> values) {
                // An update succeeds with null values, which becomes "ok" so the non-null wait
                // below still ends; a fetch yields its map.
                out[0] = values != null ? values : "ok";
            }

            @Override
            public void failure(Exception e) {
                out[0] = e.getMessage();
            }
        });
        // The answer may come on another thread, so this waits until either callback has filled
        // the slot.
        waitFor(() -> out[0] != null);
        return out[0];
    }

    @Test
    public void updateThenReadBack() {
        Map<String, Object> data = new HashMap<>();
        data.put("coins", 250);
        assertEquals("ok", call(cb -> mClient.updateUserData("PlayerData", data, cb)));
        // Reads the test server's stored data: values by user id, then by namespace, each key
        // holding a developer_value, with the int 250 kept as the string "250".
        JsonObject stored = server.data().getAsJsonObject("progression_values").getAsJsonObject("u1")
                .getAsJsonObject("PlayerData");
        assertEquals("250", stored.getAsJsonObject("coins").get("developer_value").getAsString());

        @SuppressWarnings("unchecked")
        Map<String, ProgressionValue> values = (Map<String, ProgressionValue>)
                call(cb -> mClient.getUserData("PlayerData", Arrays.asList("coins", "level"), cb));
        // level was never written by this test, yet it comes back as "1" with display name
        // "Level", so a read returns the server's own entries and not only what was sent.
        assertEquals("250", values.get("coins").value);
        assertEquals("1", values.get("level").value);
        assertEquals("Level", values.get("level").displayName);
    }

    @Test
    public void requestRules() {
        Map<String, Object> many = new HashMap<>();
        // 26 keys, one more than the 25 allowed.
        for (int i = 0; i < 26; i++) {
            many.put("k" + i, i);
        }
        // Each rule has its own failure message: an empty key list for either call, 26 keys, and
        // the Default namespace.
        assertEquals("No keys provided", call(cb -> mClient.getUserData("PlayerData", Collections.emptyList(), cb)));
        assertEquals("No keys provided", call(cb -> mClient.updateUserData("PlayerData", new HashMap<>(), cb)));
        assertEquals("More than 25 keys", call(cb -> mClient.updateUserData("PlayerData", many, cb)));
        assertEquals("Incorrect namespace.", call(cb -> mClient.updateUserData("Default", Map.of("a", 1), cb)));

        // The server's first error comes back as "message: param".
        LanravoUserPreferences.instance(mSdk).setAccessToken("expired");
        assertEquals("Not signed in: authorization", call(cb -> mClient.getUserData("PlayerData", List.of("x"), cb)));

        // With stored preferences cleared there is no signed-in user, which the client reports
        // with its own message instead of a server error.
        LanravoPreferences.instance(mSdk).clearPrefs();
        assertEquals("User not logged in", call(cb -> mClient.getUserData("PlayerData", List.of("coins"), cb)));
    }

    @Test
    public void rateLimitPerWindow() {
        Map<String, String> limited = new HashMap<>(mSettings);
        limited.put("progression.rate.limit.seconds", "0");
        settings(limited);
        // A zero window never limits; this call also starts a fresh window.
        call(cb -> mClient.getUserData("PlayerData", Collections.emptyList(), cb));
        // Now at most 2 requests per 60 seconds. The two empty fetches use both slots even though
        // they fail their key check, so the third request, a valid update, is refused.
        limited.put("progression.rate.limit.seconds", "60");
        limited.put("progression.rate.limit.max.requests", "2");
        settings(limited);

        assertEquals("No keys provided", call(cb -> mClient.getUserData("PlayerData", Collections.emptyList(), cb)));
        assertEquals("No keys provided", call(cb -> mClient.getUserData("PlayerData", Collections.emptyList(), cb)));
        assertEquals("Rate limited", call(cb -> mClient.updateUserData("PlayerData", Map.of("a", 1), cb)));
        // Resetting clears the count, so the same update now reaches the server.
        mClient.resetForTesting();
        assertEquals("ok", call(cb -> mClient.updateUserData("PlayerData", Map.of("a", 1), cb)));
    }

    @Test
    public void eachFetchKeepsItsOwnNamespaceAndCachedValues() throws Exception {
        // Two fetches in flight at once: each answer is cached under its own namespace.
        int[] answers = new int[1];
        ProgressionCallback count = new ProgressionCallback() {
            @Override
            public void success(Map<String, ProgressionValue> values) {
                answers[0]++;
            }

            @Override
            public void failure(Exception e) {
                answers[0]++;
            }
        };
        // Both fetches are sent before either answer is awaited, so their answers can arrive in
        // either order.
        mClient.getUserData("PlayerData", List.of("level"), count);
        mClient.getUserData("InGameItems", List.of("extra_life"), count);
        // The callback counts failures too, so this waits for both answers whatever they were.
        waitFor(() -> answers[0] == 2);
        // From here every request fails to connect, so any value returned must come from what the
        // client kept.
        pointSdkAt("http://127.0.0.1:" + closedPort());
        @SuppressWarnings("unchecked")
        Map<String, ProgressionValue> cached = (Map<String, ProgressionValue>)
                call(cb -> mClient.getUserData("PlayerData", List.of("level"), cb));
        // Comes from the PlayerData fetch, not from the InGameItems one that was in flight
        // alongside it.
        assertEquals("1", cached.get("level").value);

        // A failed fetch's cached values don't come back with the next fetch.
        assertTrue(call(cb -> mClient.getUserData("PlayerData", List.of("level", "coins"), cb)) instanceof String);
        assertEquals(Set.of("extra_life"), ((Map<?, ?>) call(cb -> mClient.getUserData("InGameItems", List.of("extra_life"), cb))).keySet());
    }

    private File accountFile() {
        // The store keeps exactly one file in the app's .lanravo_cache folder; the assertion fails
        // on none or more than one.
        File[] files = new File(mSdk.getFilesDir(), ".lanravo_cache").listFiles();
        assertEquals(1, files.length);
        return files[0];
    }

    @Test
    public void storedAccountRoundTrip() throws Exception {
        // The file stays in the app's own storage even with the shared storage permission.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        User user = LanravoUserPreferences.instance(mSdk).getUser();
        AccountAuthController accounts = AccountAuthController.getInstance(mSdk, true);
        accounts.addAccount(user, "secret1");
        // Adding the same user again doesn't make a second account, as the count of 1 below shows.
        accounts.addAccount(user, "ignored");
        accounts.updateAccountPassword("player1", "secret2");

        // Takes the controller again after the writes, so the checks below see what the store
        // kept.
        accounts = AccountAuthController.getInstance(mSdk, true);
        assertEquals(1, accounts.getAccountCount());
        // Lookups by name ignore case: PLAYER1, Player1 and player1 all find the one account.
        assertTrue(accounts.isAccountValid("PLAYER1"));
        assertEquals("secret2", accounts.getUserCredential("Player1"));
        assertEquals("u1", accounts.getLanravoAccounts().get(0).getUserId());
        String stored = Files.readString(accountFile().toPath());
        // Neither the name nor any password appears in the file text; the substring "secret"
        // covers both secret1 and secret2.
        assertFalse(stored.contains("player1") || stored.contains("secret"));
    }

    @Test
    public void corruptAccountFileStartsEmpty() throws Exception {
        User user = LanravoUserPreferences.instance(mSdk).getUser();
        AccountAuthController.getInstance(mSdk, true).addAccount(user, "secret1");
        // Replaces the stored file with text that can't be decrypted.
        Files.writeString(accountFile().toPath(), "not encrypted");

        AccountAuthController accounts = AccountAuthController.getInstance(mSdk, true);
        assertEquals(0, accounts.getAccountCount());
        assertNull(accounts.getUserCredential("player1"));
        // The store is usable again after the bad read: a new add is kept and read back through
        // another getInstance.
        accounts.addAccount(user, "secret1");
        assertEquals("secret1", AccountAuthController.getInstance(mSdk, true).getUserCredential("player1"));
    }

    @Test
    public void withoutTheCipherNothingIsStoredOrDeleted() throws Exception {
        User user = LanravoUserPreferences.instance(mSdk).getUser();
        AccountAuthController.getInstance(mSdk, true).addAccount(user, "secret1");
        String stored = Files.readString(accountFile().toPath());
        // As on a platform that lacks the cipher: the manager has none.
        Field crypt = LanravoAccountManager.class.getDeclaredField("crypt");
        crypt.setAccessible(true);
        Object cipher = crypt.get(null);
        // The field is static, so get and set take null as the instance; setting null leaves the
        // manager with no cipher.
        crypt.set(null, null);
        try {
            LanravoAccountManager manager = LanravoAccountManager.getInstance(mSdk);
            // addAccount reports false, and the unchanged file shows nothing was written or
            // deleted.
            assertFalse(manager.addAccount(manager.createAccount("player2", "u2", mSdk), "secret2"));
            assertEquals(stored, Files.readString(accountFile().toPath()));
        } finally {
            // Restored in finally so later tests keep the shared static cipher even when an
            // assertion above fails.
            crypt.set(null, cipher);
        }
        // The account saved before the swap reads back once the cipher is restored.
        assertEquals("secret1", AccountAuthController.getInstance(mSdk, true).getUserCredential("player1"));
    }
}
