/*
 * Checks before SDK start that a game id is stored in LanravoPreferences, and reports a missing
 * one to the initialization listener as an integration error.
 */
package com.lanravo.util;

import android.content.Context;
import android.text.TextUtils;

import com.lanravo.LanravoControlCenter;
import com.lanravo.storage.LanravoPreferences;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Checks that the game has integrated the SDK before it starts.
 */
@Singleton
public class IntegrationVerification {

    private static final String TAG = "INTEGRATION_VERIFICATION";

    private final Context mContext;

    @Inject
    public IntegrationVerification(Context context) {
        mContext = context;
    }

    /**
     * True when the game id is set. Otherwise the listener gets an INTEGRATION_ERROR and false is
     * returned.
     */
    public boolean verify(LanravoControlCenter.InitializationListener listener) {
        // Read fresh on every call, so a game id stored after construction is still seen.
        String gameId = LanravoPreferences.instance(mContext).getGameId();
        // Null and empty both count as unset.
        if (TextUtils.isEmpty(gameId)) {
            String message = "The game id is not set: the game must set it before launching the SDK";
            ContraUtils.log(TAG, "e", message);
            // The listener is told before false is returned, and it is called without a null
            // check, so it must be non-null on this path.
            listener.onError(message, LanravoConstants.AppDisabledMode.INTEGRATION_ERROR);
            return false;
        }
        return true;
    }
}
