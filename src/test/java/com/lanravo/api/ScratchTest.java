package com.lanravo.api;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;

import com.lanravo.Lanravo;
import com.lanravo.SdkTestCase;
import com.lanravo.activity.LoadingActivity;
import com.lanravo.activity.WelcomeActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

public class ScratchTest extends ApiTestCase {
    void run() {
        Activity game = Robolectric.buildActivity(Activity.class).setup().get();
        Lanravo.setCrossplatformGameId(game, "1");
        Lanravo.launch(game);
        Intent loading = nextStarted(game);
        LoadingActivity activity = Robolectric.buildActivity(LoadingActivity.class, loading).setup().get();
        Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = nextStarted(activity)) != null);
        System.out.println("NEXT " + next[0]);
    }
    @Test public void a() { run(); }
    @Test public void b() { run(); }
}
