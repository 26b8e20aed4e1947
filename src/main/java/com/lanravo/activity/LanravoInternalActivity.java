package com.lanravo.activity;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Common type of the SDK's own full screens (loading and home), so code that needs "the SDK's
 * current screen" can take either.
 */
public class LanravoInternalActivity extends AppCompatActivity {
}
