/*
 * Declares the user endpoints as asynchronous Retrofit calls. Path placeholders are filled from
 * the @Path arguments, request bodies are the nested classes or model objects, and each answer is
 * converted to the type its callback declares, or handed over as a raw Response where none is
 * needed. Most calls address a user by id; getUser returns the user the access token belongs to.
 */
package com.lanravo.api;

import com.lanravo.model.Heartbeat;
import com.lanravo.model.Shoutout;
import com.lanravo.model.Trophy;
import com.lanravo.model.User;
import com.lanravo.model.UserProfile;

import java.math.BigDecimal;

import retrofit.Callback;
import retrofit.client.Response;
import retrofit.http.Body;
import retrofit.http.GET;
import retrofit.http.PATCH;
import retrofit.http.POST;
import retrofit.http.PUT;
import retrofit.http.Path;

/**
 * The game's server calls about a user.
 */
public interface UserApi {

    /** Reports the player's current score during a match. */
    @POST("/users/{user_id}/matches/{match_id}/players/{player_id}/heartbeats")
    void createHeartbeatScore(@Path("user_id") String userId, @Path("match_id") String matchId,
                              @Path("player_id") String playerId, @Body HeartbeatScore body,
                              Callback<Heartbeat> cb);

    /** Tells the server that the user has signed in on this device. */
    @POST("/users/{user_id}/checkin")
    void userCheckin(@Path("user_id") String userId, @Body DummyRequest body, Callback<Response> cb);

    /** Fetches the public profile of any user. */
    @GET("/users/{user_id}/profile")
    void getUserProfile(@Path("user_id") String userId, Callback<UserProfile> cb);

    /** Fetches every shoutout, marked owned and active for the user. */
    @GET("/users/{user_id}/shoutouts")
    void getShoutouts(@Path("user_id") String userId, Callback<Shoutout[]> cb);

    /** Fetches the signed-in user. */
    @GET("/user")
    void getUser(Callback<User> cb);

    /** Activates a shoutout; one the user does not own yet is bought with Z first. */
    @PUT("/users/{user_id}/shoutouts/{shoutout_id}")
    void updateUserShoutout(@Path("user_id") String userId, @Path("shoutout_id") String shoutoutId,
                            @Body Shoutout body, Callback<Shoutout> cb);

    /** Updates the user and returns it. */
    @PATCH("/users/{user_id}")
    void updateUser(@Path("user_id") String userId, @Body UserPatch body, Callback<User> cb);

    /** Fetches the user's trophies. */
    @GET("/users/{user_id}/trophies")
    void getTrophies(@Path("user_id") String userId, Callback<Trophy[]> cb);

    /** Claims an awarded trophy and returns it claimed. */
    @PUT("/users/{user_id}/trophies/{trophy_id}")
    void claimTrophy(@Path("user_id") String userId, @Path("trophy_id") String trophyId,
                     @Body Trophy body, Callback<Trophy> cb);

    /**
     * Body of {@link #createHeartbeatScore}, sent as score and reported_at.
     */
    class HeartbeatScore {
        /**
         * BigDecimal keeps the score exact, so fractional scores are sent without binary
         * floating-point rounding.
         */
        public BigDecimal score;
        /**
         * The time the score was taken, as text; the caller chooses the format.
         */
        public String reportedAt;
    }

    /**
     * Empty body for calls that send no data.
     */
    class DummyRequest {
    }

    /**
     * Body of {@link #updateUser}: the fields to change; a field left null is not sent.
     */
    class UserPatch {
        /**
         * New avatar URL; PickAvatarFragment fills it from the tag of the chosen avatar view.
         */
        public String avatarUrl;
    }

    /**
     * Body of {@link OAuthApi#resetPassword}: the user's name or email as typed.
     */
    class ResetData {
        /**
         * Holds the text exactly as typed; the server decides whether it is a username or an
         * email.
         */
        public String email_or_username;
    }
}
