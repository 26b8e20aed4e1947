/*
 * Sends the push token to the server through the shared API client, or through a one-off client
 * when the SDK has not started. The token is saved to preferences first, so the no-token overload
 * can resend it later. Results are only logged: nothing is retried and callers get no callback.
 */
package com.lanravo.push;

import android.content.Context;

import com.lanravo.LanravoApplicationDelegate;
import com.lanravo.api.ApiClient;
import com.lanravo.api.LanravoApi;
import com.lanravo.storage.LanravoPreferences;
import com.lanravo.util.ContraUtils;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Registers the device's push token with the game's server (POST /devices).
 */
public class PushRegistrationService {

    private static final String TAG = "PushRegistrationService";

    private PushRegistrationService() {
    }

    /**
     * Stores the token and sends it to the server with the device id.
     */
    public static void register(Context context, String token) {
        // An empty token is treated the same as none, so nothing is stored or sent.
        if (context == null || token == null || token.isEmpty()) {
            ContraUtils.log(TAG, "w", "No push token to register");
            return;
        }
        LanravoPreferences preferences = LanravoPreferences.instance(context);
        // The token is stored before the network call, so it is kept even when the registration
        // fails.
        preferences.setPushToken(token);

        LanravoApi.PushToken body = new LanravoApi.PushToken();
        body.token = token;
        body.deviceId = preferences.getDeviceUUID();
        // Before the SDK has started (no delegate context yet) a client is made just for this call.
        ApiClient client = LanravoApplicationDelegate.getContext() != null
                ? LanravoApplicationDelegate.getApiClient() : new ApiClient(context);
        client.api().registerPushToken(body, new Callback<Response>() {
            @Override
            public void success(Response result, Response response) {
                ContraUtils.log(TAG, "i", "Push token registered");
            }

            @Override
            public void failure(RetrofitError error) {
                ContraUtils.log(TAG, "e", error, "Push token registration failed");
            }
        });
    }

    /**
     * Sends the stored token again; does nothing when no token is stored.
     */
    public static void register(Context context) {
        // When no token is stored, the call passes null and the other overload logs a warning and
        // returns.
        register(context, LanravoPreferences.instance(context).getPushToken());
    }
}
