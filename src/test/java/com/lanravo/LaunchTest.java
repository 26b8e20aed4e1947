package com.lanravo;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;

import com.lanravo.activity.LoadingActivity;
import com.lanravo.activity.WelcomeActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

public class LaunchTest extends SdkTestCase {
    @Test
    public void launchWithoutUserOpensWelcome() {
        Activity game = Robolectric.buildActivity(Activity.class).setup().get();
        Lanravo.setCrossplatformGameId(game, "1");
        Lanravo.launch(game);
        Intent loading = nextStarted(game);
        assertEquals(LoadingActivity.class.getName(), loading.getComponent().getClassName());
        LoadingActivity activity = Robolectric.buildActivity(LoadingActivity.class, loading).setup().get();
        Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = nextStarted(activity)) != null);
        assertEquals(WelcomeActivity.class.getName(), next[0].getComponent().getClassName());
    }
}
