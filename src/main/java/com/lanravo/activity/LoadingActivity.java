/*
 * Acts as the entry screen that waits for LanravoControlCenter. onCreate creates the control
 * center and starts its initialization with this activity as the listener. onSuccess or onError
 * then picks the next screen. Both callbacks go through startNext, which forwards the game's
 * pending result to the next activity and finishes this one, so the loading screen does not stay
 * on the stack. A static reference exposes the live instance and is cleared only by the instance
 * that set it.
 */
package com.lanravo.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;

import com.lanravo.LanravoControlCenter;
import com.lanravo.R;
import com.lanravo.activity.home.HomeActivity;
import com.lanravo.storage.LanravoUserPreferences;
import com.lanravo.util.ContraUtils;
import com.lanravo.util.LanravoConstants;

/**
 * The SDK's first screen after Lanravo.launch. It initializes the control center (settings from the
 * server), then opens the welcome screen (no stored user) or home, or the disabled screen on error.
 */
public class LoadingActivity extends LanravoInternalActivity implements LanravoControlCenter.InitializationListener {

    private static final String TAG = "LoadingActivity";

    /**
     * Static reference to an activity; onDestroy clears it so that a destroyed screen is not kept
     * alive.
     */
    @SuppressLint("StaticFieldLeak")
    private static LoadingActivity sInstance;

    /**
     * The live loading screen, or null when none is running.
     */
    public static LoadingActivity getInstance() {
        return sInstance;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sInstance = this;
        setContentView(R.layout.activity_loading);

        // Created here, just before get() on the next line is used. initialize receives this
        // activity both as the context and as the listener.
        LanravoControlCenter.create(getApplicationContext());
        LanravoControlCenter.get().initialize(this, this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Compared before clearing, because a newer loading screen may already have replaced the
        // field by the time an older one is destroyed.
        if (sInstance == this) {
            sInstance = null;
        }
    }

    @Override
    public void onSuccess() {
        // The result may arrive after the user left this screen; the check keeps a finishing
        // screen from opening the next one.
        if (isFinishing() || isDestroyed()) {
            return;
        }
        // A stored user decides the route. For example, after log-out with no stored user, the
        // welcome screen opens instead of home.
        boolean hasUser = LanravoUserPreferences.instance(this).getUser() != null;
        ContraUtils.log(TAG, "d", "Settings loaded, stored user: " + hasUser);
        Intent intent = new Intent(this, hasUser ? HomeActivity.class : WelcomeActivity.class);
        startNext(intent);
    }

    @Override
    public void onError(String text, LanravoConstants.AppDisabledMode mode) {
        if (isFinishing() || isDestroyed()) {
            return;
        }
        ContraUtils.log(TAG, "w", "Initialization failed: " + mode + " " + text);
        Intent intent = new Intent(this, AppDisabledActivity.class);
        intent.putExtra(AppDisabledActivity.EXTRA_MODE, mode.name());
        // Only these two modes pass on the server text, each under its own extra; other modes send
        // just the mode name.
        if (mode == LanravoConstants.AppDisabledMode.INTEGRATION_ERROR) {
            intent.putExtra(AppDisabledActivity.EXTRA_INTEGRATION_ERROR_MESSAGE, text);
        } else if (mode == LanravoConstants.AppDisabledMode.INVALID_DEVICE_TIME) {
            intent.putExtra(AppDisabledActivity.EXTRA_SERVER_ERROR_MESSAGE, text);
        }
        startNext(intent);
    }

    /**
     * The game started this screen for a result; the next screen answers it instead.
     */
    private void startNext(Intent intent) {
        // FLAG_ACTIVITY_FORWARD_RESULT works here because finish() follows at once; the next
        // screen becomes the one that returns a result to the game.
        intent.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
        startActivity(intent);
        overridePendingTransition(R.anim.abc_fade_in, R.anim.abc_fade_out);
        finish();
    }
}
