/*
 * Supplies the shared setup for plain SDK screens. onCreate makes sure the Dagger graph exists and
 * registers this screen as the current activity. It then stores the permission helper, the user
 * preferences and the control center in protected fields for subclasses. These fields are set only
 * after super.onCreate, so subclasses must call super before they use them.
 */
package com.lanravo.activity;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.lanravo.LanravoApplicationDelegate;
import com.lanravo.LanravoControlCenter;
import com.lanravo.R;
import com.lanravo.storage.LanravoUserPreferences;
import com.lanravo.util.PermissionUtils;

/**
 * Base of the SDK's plain screens. It sets a content view holding the {@code contents_container}
 * that subclasses fill with fragments, and gives them the permission helper, the user preferences
 * and the control center.
 */
public class PassThroughActivity extends AppCompatActivity {

    /**
     * Runtime permission helper; set in onCreate.
     */
    protected PermissionUtils mPermissions;
    /**
     * The signed-in user's preferences; set in onCreate.
     */
    protected LanravoUserPreferences mLanravoUserPreferences;
    /**
     * A value set by a subclass before super.onCreate is kept; otherwise the shared instance (may be
     * null before LanravoControlCenter.create).
     */
    protected LanravoControlCenter mControlCenter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must run before getPermissionUtils, which returns null until the graph exists.
        LanravoApplicationDelegate.initDagger(this);
        mPermissions = LanravoApplicationDelegate.getPermissionUtils();
        mLanravoUserPreferences = LanravoUserPreferences.instance(this);
        if (mControlCenter == null) {
            mControlCenter = LanravoControlCenter.get();
        }

        // Subclasses may set their own layout afterwards; it must hold contents_container too.
        setContentView(R.layout.activity_pass_through);
    }

    /**
     * Hands permission results to the permission helper, which calls the waiting observers.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Guarded because the helper field is set only in onCreate.
        if (mPermissions != null) {
            mPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }
}
