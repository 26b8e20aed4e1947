/*
 * Renders a game-detail screen from intent extras alone. createIntent serializes the tournament to
 * JSON with Lanravo.GSON. onCreate parses that string back as a plain JsonObject instead of a
 * Tournament and reads only the nested game name and the tournament name. Missing or malformed
 * data never throws out of onCreate: parse and text return null, and the screen falls back to the
 * raw game id and an empty tournament name.
 */
package com.lanravo.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.lanravo.Lanravo;
import com.lanravo.R;
import com.lanravo.model.Tournament;
import com.lanravo.util.ContraUtils;

/**
 * Shows a game and one of its tournaments, e.g. the tournament a friend suggested before sign-in.
 */
public class LanravoGameDetailActivity extends AppCompatActivity {

    private static final String TAG = "LanravoGameDetailActivity";
    public static final String EXTRA_GAME_ID = "com.lanravo.sdk.GAME_ID";
    /**
     * The tournament as one Lanravo.GSON JSON string.
     */
    public static final String EXTRA_TOURNAMENT = "com.lanravo.sdk.TOURNAMENT";

    /**
     * Builds the intent that opens this screen for a game and a tournament (which may be null).
     */
    public static Intent createIntent(Context context, String gameId, Tournament tournament) {
        Intent intent = new Intent(context, LanravoGameDetailActivity.class);
        intent.putExtra(EXTRA_GAME_ID, gameId);
        // Leaving the extra out, rather than storing null, makes onCreate read null and show no
        // tournament name.
        if (tournament != null) {
            intent.putExtra(EXTRA_TOURNAMENT, Lanravo.GSON.toJson(tournament));
        }
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_game_detail);

        String gameId = getIntent().getStringExtra(EXTRA_GAME_ID);
        JsonObject tournament = parse(getIntent().getStringExtra(EXTRA_TOURNAMENT));
        // The game name is read only when the tournament has a "game" member that is an object; a
        // string or JSON null there yields no name.
        JsonObject game = tournament != null && tournament.has("game") && tournament.get("game").isJsonObject()
                ? tournament.getAsJsonObject("game") : null;

        // Example: a tournament extra of {"name":"Cup"} with no game shows the game id as the
        // title and "Cup" below it.
        String gameName = text(game, "name");
        ((TextView) findViewById(R.id.game_detail_game_name)).setText(gameName != null ? gameName : gameId);
        String tournamentName = text(tournament, "name");
        ((TextView) findViewById(R.id.game_detail_tournament_name)).setText(tournamentName != null ? tournamentName : "");
    }

    private static JsonObject parse(String json) {
        if (json == null) {
            return null;
        }
        try {
            JsonElement element = JsonParser.parseString(json);
            return element.isJsonObject() ? element.getAsJsonObject() : null;
        } catch (RuntimeException e) {
            ContraUtils.log(TAG, "e", e, "Unreadable tournament extra");
            return null;
        }
    }

    private static String text(JsonObject object, String key) {
        // Objects, arrays and JSON null are rejected because getAsString would throw on them;
        // numbers and booleans come back as their text.
        if (object == null || !object.has(key) || !object.get(key).isJsonPrimitive()) {
            return null;
        }
        return object.get(key).getAsString();
    }
}
