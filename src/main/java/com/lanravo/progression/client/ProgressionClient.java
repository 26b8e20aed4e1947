/*
 * Reads and writes per-player key-value data held on a remote server, grouped by namespace, and
 * reports results to a ProgressionCallback. getUserData and updateUserData log an analytics event
 * for known namespaces. They then validate the request against a shared static rate limit, the
 * login state and the key count. Next they store the namespace, and for updates the key list, in
 * instance fields and send the request through the API client. The callback factories snapshot
 * that state at send time, and handleResponse turns the reply into a result: fetched values are
 * parsed and cached, updated keys are evicted from ProgressionCache. Keys already cached are
 * served without a network call.
 */
package com.lanravo.progression.client;

import android.net.Uri;

import androidx.annotation.VisibleForTesting;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.lanravo.Lanravo;
import com.lanravo.LanravoApplicationDelegate;
import com.lanravo.api.ProgressionApi;
import com.lanravo.model.ProgressionApiResponse;
import com.lanravo.progression.ProgressionCallback;
import com.lanravo.progression.ProgressionMetadata;
import com.lanravo.progression.ProgressionNamespace;
import com.lanravo.progression.ProgressionRequestException;
import com.lanravo.progression.ProgressionValue;
import com.lanravo.storage.LanravoPreferences;
import com.lanravo.storage.LanravoUserPreferences;
import com.lanravo.util.ContraUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.LanravoError;
import retrofit.client.Response;
import retrofit.mime.TypedByteArray;

/**
 * ProgressionClient fetches and updates progression key-value pairs.
 * <p>
 * Calls that result in Retrofit failures (e.g. socket errors, or 429/500 server responses)
 * are reported back via the ProgressionCallback.
 */
public class ProgressionClient {
    // - Constants
    private static final String TAG = "Progression";

    /**
     * Substituted when a payload entry has an empty date_updated, so parsing yields the Unix epoch
     * instead of failing.
     */
    private final String DEFAULT_UPDATED_DATE = "1970-01-01T00:00:00.000Z";
    /**
     * Returned by getErrorMessage whenever the failure carries no server error entries.
     */
    private final String NOT_CONNECTED_MESSAGE = "Looks like you're not connected to the internet. Please enable it to use Lanravo.";

    /**
     * Analytics event names; trackGetEvent and trackUpdateEvent pick one by namespace, and any
     * other namespace sends no event.
     */
    private final String PLAYERDATA_GET_EVENT = "PLAYERDATA_GET_API_REQUEST";
    private final String PLAYERDATA_UPDATE_EVENT = "PLAYERDATA_UPDATE_API_REQUEST";
    private final String VIRTUALGOOD_GET_EVENT = "VIRTUALGOOD_GET_API_REQUEST";
    private final String VIRTUALGOOD_UPDATE_EVENT = "VIRTUALGOOD_UPDATE_API_REQUEST";
    private final String PLAYERDATADEFAULT_GET_EVENT = "PLAYERDATADEFAULT_GET_API_REQUEST";

    // - Members
    private Map<String, ProgressionValue> pendingValues;
    /**
     * Key names from the most recent update that passed validation. Its callback keeps them, and
     * passes them to the cache on success.
     */
    private List<String> updatedKeys;
    /**
     * Created in the constructor, and again lazily in isUserLoggedIn and checkRateLimit if null;
     * userPreferences is only created on the first login check.
     */
    private LanravoPreferences preferences;
    private LanravoUserPreferences userPreferences;
    /**
     * Set by the most recent fetch or update that passed validation. Its callback keeps the value,
     * and handleResponse files that request's cache writes under it.
     */
    private String namespace;


    // - Feature toggles
    private static boolean testMode = false;

    // - Rate limiting
    private static int requestCount = 0;
    /**
     * requestCount and rateWindowStart are static, so every ProgressionClient instance draws from
     * one rate-limit window; a start of 0 makes the first check open a new window.
     */
    private static long rateWindowStart = 0;
    /**
     * Guards both static counters in checkRateLimit.
     */
    private static final Object LOCK = new Object();

    // - Constructor
    public ProgressionClient() {
        pendingValues = new HashMap<>();
        updatedKeys = new ArrayList<>();
        namespace = null;
        preferences = LanravoPreferences.instance(LanravoApplicationDelegate.getContext());
        // Cache lifetime comes from stored preferences and is written to a static on
        // ProgressionCache, so the most recently built client sets it for all of them.
        ProgressionCache.cacheTimeMinutes = preferences.getProgressionCacheTimeMinutes();
    }

    // - Callback factories
    private Callback<Response> createFetchCallback(final ProgressionCallback callback) {
        // Snapshot and clear when the request is sent, so this request's namespace and cached
        // values neither leak into the next fetch nor change while it runs.
        final String requestNamespace = namespace;
        final HashMap<String, ProgressionValue> pending = new HashMap<>(pendingValues);
        pendingValues.clear();
        return new Callback<Response>() {
            @Override
            public void success(Response response, Response response2) {
                // The response may arrive in either argument; the fully cached path calls this
                // with both null.
                if (response == null) {
                    response = response2;
                }

                // With a response, server values are merged with the snapshot; without one, the
                // snapshot alone is the result, as when every key came from the cache.
                if (response != null) {
                    handleResponse(response, true, pending, requestNamespace, null, callback);
                } else {
                    callback.success(pending);
                }
            }
            @Override
            public void failure(RetrofitError error) {
                handleFailure(error, callback);
            }
        };
    }

    private Callback<Response> createUpdateCallback(final ProgressionCallback callback) {
        final String requestNamespace = namespace;
        final List<String> requestKeys = new ArrayList<>(updatedKeys);
        return new Callback<Response>() {
            @Override
            public void success(Response response, Response response2) {
                // There is no null fallback here: if both are null and a callback is set,
                // getStatus throws inside handleResponse and the catch reports it through
                // callback.failure.
                if(response == null) {
                    response = response2;
                }
                handleResponse(response, false, null, requestNamespace, requestKeys, callback);
            }

            @Override
            public void failure(RetrofitError error) {
                handleFailure(error, callback);
            }
        };
    }

    // - Response handlers
    private void handleResponse(Response response, boolean fetch, HashMap<String, ProgressionValue> cachedValues,
                                String requestNamespace, List<String> requestKeys, ProgressionCallback callback) {
        if (callback != null) {
            try {
                // Any status outside 200 to 299 fails the request; 422 gets its own exception, and
                // other statuses carry the response.
                if(response.getStatus() < 200 || response.getStatus() >= 300) {
                    callback.failure(response.getStatus() == 422 ?
                            ProgressionRequestException.status422()
                            : ProgressionRequestException.httpError(response));
                } else {
                    if(fetch) {
                        // The body bytes are decoded with the platform default charset; a body
                        // that is not a TypedByteArray makes the cast throw and ends in
                        // callback.failure.
                        String bodyString = new String(((TypedByteArray)response.getBody()).getBytes());
                        ProgressionApiResponse parsedResponse = parseResponse(bodyString);
                        // Cached values are added after parsing, so for a key present in both, the
                        // cached value wins.
                        if (cachedValues != null) {
                            for (String key : cachedValues.keySet()) {
                                parsedResponse.developerKeys.put(key, cachedValues.get(key));
                            }
                        }
                        // The merged map, cached values included, is stored under the namespace
                        // captured when the request was sent, not the key_namespace from the body.
                        ProgressionCache.put(requestNamespace, parsedResponse.developerKeys);
                        callback.success(parsedResponse.developerKeys);
                    } else {
                        // The keys from this update are dropped from the cache; the new values are
                        // not stored.
                        ProgressionCache.removeKeys(requestNamespace, requestKeys);
                        // A successful update carries no data.
                        callback.success(null);
                    }
                }
            } catch (Exception e) {
                // Parsing, cast and cache errors all end here, as does any exception thrown by
                // callback.success itself.
                callback.failure(e);
            }
        } else {
            ContraUtils.log(TAG, "e", "externalCallback is null");
        }
    }

    private void handleFailure(RetrofitError error, ProgressionCallback callback) {
        // A null callback drops the failure silently; the message text comes from getErrorMessage.
        if(callback != null)
            callback.failure(new Exception(getErrorMessage(error)));
    }

    // - Testing helpers
    /**
     * Resets the rate-limit request counter and clears the progression cache.
     */
    @VisibleForTesting
    public void resetForTesting() {
        // rateWindowStart is not reset, so the current window keeps running with a zero count.
        requestCount = 0;
        ProgressionCache.clear();
    }

    // - Data fetching
    /**
     * Public interface for getting player data from the developer server.
     */
    public void getUserData(final String namespace, final List<String> keys, final ProgressionCallback callback) {
        Map<String, String> params = new HashMap<>();
        // The tracked result is the number of keys asked for, logged before validation, so
        // rejected requests are tracked too.
        params.put("result", String.valueOf(keys.size()));
        trackGetEvent(namespace, params);
        // Public fetches are always subject to the rate limit.
        fetchUserData(namespace, keys, false, callback);
    }

    private void fetchUserData(final String namespace, final List<String> keys, boolean ignoreRateLimit, final ProgressionCallback callback) {
        // Fetches pass ignoreKeyLimit as true, so there is no 25-key cap, but a logged-in user, at
        // least one key and the rate limit still apply.
        try {
            // validate the request before we continue
            if (!validateRequest(keys.size(), true, ignoreRateLimit, callback)) {
                ContraUtils.log(TAG, "e", "getUserData aborted");
                return;
            }

            // Set only after validation passes, so a rejected call leaves the previous request's
            // namespace; createFetchCallback reads it below.
            this.namespace = namespace;

            ProgressionApi progressionApi = LanravoApplicationDelegate.getApiClient().progression();
            boolean fetchRemoteData = false;
            StringBuilder builder = new StringBuilder();

            // add cached keys to the pending list
            for (String key : keys) {
                // Cache hits go to pendingValues and misses are URI-encoded into a comma list,
                // e.g. misses "a" and "b c" give "a,b%20c".
                ProgressionValue value = ProgressionCache.get(namespace, key);
                if (value != null) {
                    pendingValues.put(key, value);
                } else {
                    fetchRemoteData = true;

                    builder.append(Uri.encode(key));
                    builder.append(",");
                }
            }
            // Drops the trailing comma, e.g. a single miss "x," becomes "x"; with every key cached
            // the builder is empty and nothing is removed.
            if (builder.length() > 1) {
                builder.deleteCharAt(builder.length() - 1);
            }

            // One miss is enough to query the server, and only the missing keys are requested; the
            // cached ones travel in the callback's snapshot.
            if(fetchRemoteData) {
                progressionApi.getProgressionUserData(namespace, builder.toString(), createFetchCallback(callback));
            } else {
                // return cached keys
                createFetchCallback(callback).success(null, null);
            }
        } catch (Exception e) {
            ContraUtils.log(TAG, "e", e, "Error fetching user progression data");
            // Exceptions from the cache or API client are reported to the caller instead of
            // thrown.
            callback.failure(e);
        }
    }

    // - Data updating
    public void updateUserData(final String namespace, final Map<String, Object> data, final ProgressionCallback callback) {
        try {
            Map<String, String> params = new HashMap<>();
            // Logged before validation, as with fetches.
            params.put("result", String.valueOf(data.size()));
            trackUpdateEvent(namespace, params);

            // Updates reject the "Default" namespace and enforce the 25-key cap, unlike fetches.
            boolean isValid = validateNamespace(namespace, data.size(), false, false, callback);

            ProgressionApi progressionApi = null;
            if (isValid) {
                progressionApi = LanravoApplicationDelegate.getApiClient().progression();
                // updatedKeys is replaced, not appended to, so it holds only this call's keys when
                // createUpdateCallback copies it.
                updatedKeys.clear();
                updatedKeys.addAll(data.keySet());

                this.namespace = namespace;
            } else {
                ContraUtils.log(TAG, "e", "updateUserData aborted");
                return;
            }

            // generate the strings
            Map<String, String> databaseMap = new HashMap<>();

            // Every value is sent as its toString() text; a null value throws, and the catch below
            // turns that into callback.failure.
            for (String key : data.keySet()) {
                if (data.containsKey(key)) {
                    // the key exists - send its value as a string
                    databaseMap.put(key, data.get(key).toString());
                }
            }
            progressionApi.updateProgressionUserData(namespace, databaseMap, createUpdateCallback(callback));
        } catch (Exception e) {
            ContraUtils.log(TAG, "e", e, "Error updating user progression data");
            callback.failure(e);
        }
    }

    private void trackUpdateEvent(final String namespace, Map<String, String> params) {
        // Only PlayerData and InGameItems updates are tracked.
        if (namespace.equals(ProgressionNamespace.PlayerData.name())) {
            LanravoApplicationDelegate.getCognitoTrackManager().trackEvent(PLAYERDATA_UPDATE_EVENT, params, null);
        } else if (namespace.equals(ProgressionNamespace.InGameItems.name())) {
            LanravoApplicationDelegate.getCognitoTrackManager().trackEvent(VIRTUALGOOD_UPDATE_EVENT, params, null);
        }
    }

    // - Validation helpers
    private boolean validateNamespace(String namespace, int count, boolean ignoreKeyLimit, boolean ignoreRateLimit, ProgressionCallback callback) {
        // The literal "Default" is rejected before the rate limit is checked, so it does not use
        // up a request slot.
        if (namespace.equals("Default")) {
            ContraUtils.log(TAG, "e", "validateRequest failed: Incorrect namespace.");
            callback.failure(ProgressionRequestException.defaultNamespace());
            return false;
        }

        return validateRequest(count, ignoreKeyLimit, ignoreRateLimit, callback);
    }

    private boolean validateRequest(int count, boolean ignoreKeyLimit, boolean ignoreRateLimit, final ProgressionCallback callback) {
        // The rate check runs first and counts the attempt even if the login or key checks below
        // then fail.
        if (!ignoreRateLimit && !checkRateLimit()) {
            ContraUtils.log(TAG, "e", "validateRequest failed: Rate limited");
            callback.failure(ProgressionRequestException.rateLimited());
            return false;
        }

        if (isUserLoggedIn()) {
            // e.g. an update with 26 keys fails here; fetches skip this check.
            if (!ignoreKeyLimit && !isKeyCountValid(count)) {
                ContraUtils.log(TAG, "e", "validateRequest failed: more than 25 keys");
                callback.failure(ProgressionRequestException.tooManyKeys());
                return false;
            }

            // An empty key set fails even when ignoreKeyLimit is set.
            if (count <= 0) {
                ContraUtils.log(TAG, "e", "validateRequest failed: No keys provided");
                callback.failure(ProgressionRequestException.noKeysProvided());
                return false;
            }

            return true;
        } else {
            ContraUtils.log(TAG, "e", "validateRequest failed: User not logged in");
            callback.failure(ProgressionRequestException.notLoggedIn());
        }
        // Reached only when the user is not logged in.
        return false;
    }

    // - Response parser
    private ProgressionApiResponse parseResponse(String responseString) {
        // The body must be a JSON object with key_namespace and payload; a missing field throws,
        // and handleResponse reports it.
        JsonObject apiJson = JsonParser.parseString(responseString).getAsJsonObject();

        String namespace = apiJson.get("key_namespace").getAsString();
        JsonObject payload = apiJson.get("payload").getAsJsonObject();
        HashMap<String, ProgressionValue> values = new HashMap<>();
        // Dates are parsed as UTC with a literal Z, e.g. "1970-01-01T00:00:00.000Z" gives epoch
        // zero.
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        df.setTimeZone(TimeZone.getTimeZone("UTC"));
        for (Map.Entry<String, JsonElement> entry : payload.entrySet()) {
            JsonObject valueMap = entry.getValue().getAsJsonObject();
            String key = entry.getKey();

            // Each entry needs developer_value, developer_value_type, date_updated, display_name
            // and meta; the first four are read with getAsString.
            String value = valueMap.get("developer_value").getAsString();
            String valueType = valueMap.get("developer_value_type").getAsString();
            String date = valueMap.get("date_updated").getAsString();
            String displayName = valueMap.get("display_name").getAsString();
            // meta is serialised back to JSON text and mapped onto ProgressionMetadata with the
            // shared Gson instance.
            final String meta = valueMap.get("meta").toString();
            ProgressionMetadata metadata = Lanravo.GSON.fromJson(meta, ProgressionMetadata.class);

            if (date.length() == 0) {
                date = DEFAULT_UPDATED_DATE;
            }

            Date dateUpdated = null;
            try {
                // A date that does not match the pattern is logged and leaves dateUpdated null;
                // the entry is still returned.
                dateUpdated = df.parse(date);
            } catch (ParseException e) {
                ContraUtils.log(TAG, "d", "Error parsing user data JSON: " + e.getLocalizedMessage());
            }

            ProgressionValue progressionValue = new ProgressionValue();
            progressionValue.value = value;
            progressionValue.valueType = valueType;
            progressionValue.dateUpdated = dateUpdated;
            progressionValue.displayName = displayName;
            progressionValue.meta = metadata;

            values.put(key, progressionValue);
        }

        ProgressionApiResponse response = new ProgressionApiResponse();
        response.keyNamespace = namespace;
        response.developerKeys = values;

        return response;
    }

    // - Extras
    /**
     * A simple helper method which extracts the first error from a RetrofitError instance.
     *
     * @param error The RetrofitError instance to parse.
     * @return A formatted error message from the response.
     */
    private String getErrorMessage(RetrofitError error) {
        LanravoError lanravoError = new LanravoError(error);
        com.lanravo.model.Error[] errorArray = lanravoError.getErrors();
        // Falls back to the fixed offline message when no error entries are present.
        if (errorArray == null || errorArray.length == 0) {
            return NOT_CONNECTED_MESSAGE;
        }

        com.lanravo.model.Error requestError = errorArray[0];
        // Only the first error is used, formatted as its message, a colon and its param.
        return String.format("%s: %s", requestError.message, requestError.param);
    }

    /**
     * A helper for checking if the user is logged into the lanravo platform.
     *
     * @return A boolean describing the logged in status (true = logged in, false = not logged in)
     */
    private boolean isUserLoggedIn() {
        // Both preference objects are created on first use if absent.
        if (preferences == null)
            preferences = LanravoPreferences.instance(LanravoApplicationDelegate.getContext());
        if (userPreferences == null)
            userPreferences = LanravoUserPreferences.instance(LanravoApplicationDelegate.getContext());
        // Logged in means both a current user id and a username are stored.
        return preferences.getCurrentUserId() != null &&
                userPreferences.getUsername() != null;
    }

    /**
     * Returns true if testMode is set
     *
     * @return true|false
     */
    public static boolean isTestMode() {
        // Reads the static flag set by setTestMode, shared by all instances.
        return testMode;
    }

    // - Rate limiter
    private boolean checkRateLimit() {
        // Synchronised on the static lock because the counters are shared across instances and
        // threads.
        synchronized (ProgressionClient.LOCK) {
            // Counted before the window check, so rejected calls increment the count too.
            requestCount++;

            if (preferences == null) {
                preferences = LanravoPreferences.instance(LanravoApplicationDelegate.getContext());
            }
            // The window length is stored in seconds.
            int windowMs = preferences.getProgressionRateLimitIntervalSeconds() * 1000;
            // When the window has lapsed, a new one starts at zero and the call passes. With a
            // 60-second window and a limit of 5, the opening call resets the count to 0. The next
            // five calls in that window reach counts 1 to 5 and pass, and the sixth reaches 6 and
            // fails.
            if (System.currentTimeMillis() - rateWindowStart >= windowMs) {
                requestCount = 0;
                rateWindowStart = System.currentTimeMillis();
                return true;
            }

            // Within a window, a call passes while the count stays at or below the stored maximum.
            return requestCount <= preferences.getProgressionRateLimitMaxRequests();
        }

    }

    // - Public helpers
    public static void setTestMode(boolean isTestMode) {
        testMode = isTestMode;
    }

    // - Analytics
    private void trackGetEvent(String namespace, Map<String, String> params) {
        // Unlike updates, DefaultPlayerData reads are tracked as well.
        if (namespace.equals(ProgressionNamespace.PlayerData.name())) {
            LanravoApplicationDelegate.getCognitoTrackManager().trackEvent(PLAYERDATA_GET_EVENT, params, null);
        } else if (namespace.equals(ProgressionNamespace.InGameItems.name())) {
            LanravoApplicationDelegate.getCognitoTrackManager().trackEvent(VIRTUALGOOD_GET_EVENT, params, null);
        } else if (namespace.equals(ProgressionNamespace.DefaultPlayerData.name())) {
            LanravoApplicationDelegate.getCognitoTrackManager().trackEvent(PLAYERDATADEFAULT_GET_EVENT, params, null);
        }
    }

    // - Key count
    private boolean isKeyCountValid(int count) {
        // Applied only to updates; fetches pass ignoreKeyLimit.
        return count <= 25; // maximum key count
    }
}
