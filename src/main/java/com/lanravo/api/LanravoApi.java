/*
 * Declares the Retrofit 1 interface for calls that do not name a user. Each method is
 * asynchronous: it returns void and takes a Callback as its last argument. ApiClient creates the
 * proxy with the shared endpoint, headers and Gson converter. The nested ScoreReport and PushToken
 * are plain request bodies that the same converter serializes.
 */
package com.lanravo.api;

import com.lanravo.model.Match;
import com.lanravo.model.MoPubAdUnits;
import com.lanravo.model.SettingCell;
import com.lanravo.model.SupportInfo;

import java.math.BigDecimal;
import java.util.HashMap;

import retrofit.Callback;
import retrofit.client.Response;
import retrofit.http.Body;
import retrofit.http.GET;
import retrofit.http.POST;
import retrofit.http.Path;
import retrofit.http.Query;

/**
 * The game's server calls that do not name a user.
 */
public interface LanravoApi {

    /** Fetches the game settings; a 403 body lists why the app may not start. */
    @GET("/settings")
    void getSettings(Callback<SettingCell[]> cb);

    /** Fetches the help info, including the URL of the help categories. */
    @GET("/support_info")
    void getSupportTicketSubjects(Callback<SupportInfo> cb);

    /** Fetches the ad units for every ad location. */
    @GET("/ad_units")
    void getMoPubUnits(Callback<MoPubAdUnits[]> cb);

    /** Fetches the ad units, requested for a match location. */
    @GET("/ad_units")
    void getMoPubUnitsMatch(@Query("location") String location, Callback<MoPubAdUnits[]> cb);

    /** Creates a match in the tournament for the signed-in user. */
    @POST("/tournaments/{id}/matches")
    void createMatch(@Path("id") String tournamentId, Callback<Match> cb);

    /** Reports the score of a match; an unknown match answers 404. */
    @POST("/matches/{id}/scores")
    void reportScore(@Path("id") String matchId, @Body ScoreReport body, Callback<HashMap> cb);

    /** Registers the device's push token. */
    @POST("/devices")
    void registerPushToken(@Body PushToken body, Callback<Response> cb);

    /**
     * Body of {@link #reportScore}. A null score with aborted set reports an aborted match.
     */
    class ScoreReport {
        /**
         * Gson reads these public fields; their JSON names follow the naming policy of
         * Lanravo.GSON.
         */
        public String playerId;
        /**
         * BigDecimal keeps the score's digits exact in the JSON, where a double could round them.
         */
        public BigDecimal score;
        public BigDecimal scoreTwo;
        /**
         * Primitive fields are always serialized, as false or 0 when never set, while null
         * references follow Lanravo.GSON's null handling.
         */
        public boolean aborted;
        public String abortType;
        public int retryCount;
        public boolean autoCalculateScore;
    }

    /**
     * Body of {@link #registerPushToken}.
     */
    class PushToken {
        /**
         * Filled by the caller; both values go into the body exactly as they are set.
         */
        public String token;
        public String deviceId;
    }
}
