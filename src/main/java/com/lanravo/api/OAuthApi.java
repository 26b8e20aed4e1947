/*
 * Declares the sign-in and password-reset endpoints as asynchronous Retrofit calls. Each method
 * posts its body object and delivers the answer to the given callback: token as a converted
 * TokenResponse, resetPassword as the raw Response. The reset body type is declared in UserApi and
 * shared with it.
 */
package com.lanravo.api;

import com.lanravo.model.User;

import retrofit.Callback;
import retrofit.client.Response;
import retrofit.http.Body;
import retrofit.http.POST;

/**
 * Sign-in and password reset calls.
 */
public interface OAuthApi {

    /** Signs in with a username or email and a password; a wrong password answers 401. */
    @POST("/oauth/token")
    void token(@Body TokenRequest body, Callback<TokenResponse> cb);

    /** Asks the server to send a password reset to the user. */
    @POST("/oauth/password_reset")
    void resetPassword(@Body UserApi.ResetData body, Callback<Response> cb);

    /**
     * Body of {@link #token}.
     */
    class TokenRequest {
        /** A username or an email. */
        public String username;
        public String password;
    }

    /**
     * Answer of {@link #token}: the token for later calls and the signed-in user.
     */
    class TokenResponse {
        public String accessToken;
        public User user;
    }
}
