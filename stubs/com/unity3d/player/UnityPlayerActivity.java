// Stand-in for the game engine's player activity (com.unity3d.player.UnityPlayerActivity): it
// shows an empty SurfaceView where the engine would render.
package com.unity3d.player;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.SurfaceView;
import android.widget.FrameLayout;

/**
 * The activity that hosts the engine's player. onCreate "starts the player": it becomes
 * UnityPlayer.currentActivity and its content is a layout holding one SurfaceView.
 */
public class UnityPlayerActivity extends Activity {

    private static final String TAG = "EnginePlayerActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        UnityPlayer.currentActivity = this;
        // Unlike Unity, which builds a rendering UnityPlayer view here, this stub shows only an
        // empty SurfaceView.
        FrameLayout player = new FrameLayout(this);
        player.addView(new SurfaceView(this), new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        setContentView(player);
        Log.d(TAG, "player started");
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
    }

    @Override
    protected void onDestroy() {
        if (UnityPlayer.currentActivity == this) {
            UnityPlayer.currentActivity = null;
        }
        super.onDestroy();
    }
}
