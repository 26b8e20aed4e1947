/*
 * Opens LoadingActivity and finishes at once without a layout, so the SDK runs its settings check
 * and routing again from the start.
 */
package com.lanravo.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Restarts the SDK from its loading screen (after log-out, or back from sign-in when the game does
 * not allow exit). It shows nothing and closes itself.
 */
public class RelaunchActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        startActivity(new Intent(this, LoadingActivity.class));
        finish();
    }
}
