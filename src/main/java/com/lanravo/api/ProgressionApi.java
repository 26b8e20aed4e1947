package com.lanravo.api;

import java.util.Map;

import retrofit.Callback;
import retrofit.client.Response;
import retrofit.http.Body;
import retrofit.http.GET;
import retrofit.http.PUT;
import retrofit.http.Path;
import retrofit.http.Query;

/**
 * Progression values of the signed-in user, by namespace. Bodies are read by the caller.
 */
public interface ProgressionApi {

    /**
     * Fetches the given keys. keys is already encoded (each key URL-encoded, joined by commas),
     * so it is sent as it is.
     */
    @GET("/progression/{namespace}")
    void getProgressionUserData(@Path("namespace") String namespace,
                                @Query(value = "keys", encodeValue = false) String keys,
                                Callback<Response> cb);

    /** Stores each key's value. */
    @PUT("/progression/{namespace}")
    void updateProgressionUserData(@Path("namespace") String namespace,
                                   @Body Map<String, String> data, Callback<Response> cb);
}
