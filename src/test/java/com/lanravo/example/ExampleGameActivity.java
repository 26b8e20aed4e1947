/*
 * A host game activity that works in two modes, picked by a launch extra. Started plainly, it
 * names its game and environment and launches the SDK. Started with START_MATCH, it reads the
 * match, rules and player name from the SDK and reports a score. Every step is appended to the
 * static LOG, which the example runner clears and prints.
 */
package com.lanravo.example;

import android.app.Activity;
import android.os.Bundle;

import com.lanravo.Lanravo;
import com.lanravo.model.MatchInfo;

import java.math.BigDecimal;
import java.util.Map;

/**
 * An example game's activity: the host's part of the SDK and no more. It names its game, opens
 * the SDK, and when the SDK starts it for a match it reads the match and reports a score.
 */
public class ExampleGameActivity extends Activity {
    /** What the game did, line by line, for whoever runs the example. */
    public static final StringBuilder LOG = new StringBuilder();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getIntent().getBooleanExtra("com.lanravo.sdk.START_MATCH", false)) {
            playMatch();
        } else {
            Lanravo.setCrossplatformGameId(this, "g1");
            Lanravo.setCrossplatformGameEnvironment(this, "test");
            LOG.append("game: launching the SDK\n");
            Lanravo.launch(this);
        }
    }

    private void playMatch() {
        MatchInfo match = Lanravo.getMatchInfo(this);
        Map<String, String> rules = Lanravo.getMatchRules();
        // nextInt(900) returns 0 to 899, so scores run from 100 to 999; for example, a draw of 42
        // reports 142.
        int score = 100 + Lanravo.getRandom().nextInt(900);
        LOG.append("game: started for match ").append(match.getId()).append(" with rules ").append(rules)
                .append(" as ").append(Lanravo.currentUserDisplayName(this)).append('\n');
        LOG.append("game: reporting score ").append(score).append('\n');
        Lanravo.reportScore(this, new BigDecimal(score));
    }
}
