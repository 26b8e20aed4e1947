/*
 * Turns one GET into an OkHttp Response in every case: a real call returns the server's response,
 * while a null URL, an unparsable URL or an I/O failure each yield a locally built response
 * through synthesize. Callers can therefore read code(), message() and body() without handling
 * IOException, telling a 404 "No URL" apart from 503 failures by status and text.
 */
package com.lanravo.util;

import java.io.IOException;
import java.net.HttpURLConnection;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Thin synchronous wrapper over an OkHttpClient for one-off downloads. It never throws an
 * IOException: a failed call comes back as a synthesized 503 response. Not final, so tests can
 * replace it.
 */
public class AdHocHttpClient {

    private static final String TAG = "AdHocHttpClient";
    private static final String PLACEHOLDER_URL = "https://lanravo.example/";
    private static final MediaType TEXT = MediaType.parse("text/plain; charset=utf-8");

    private final OkHttpClient mClient;

    /**
     * @param client the client every request goes through
     */
    public AdHocHttpClient(OkHttpClient client) {
        mClient = client;
    }

    /**
     * Runs a GET on the calling thread. On a bad URL or an I/O error it returns a 503 response
     * whose message and body describe the failure; a null URL gives {@link #defaultResponse}. The
     * caller must close the response.
     */
    public Response get(String url) {
        if (url == null) {
            return defaultResponse("No URL");
        }
        Request request;
        try {
            // OkHttp's builder rejects a malformed URL with IllegalArgumentException before any
            // request exists, which is why that branch builds its response on placeholderRequest.
            request = new Request.Builder().url(url).get().build();
        } catch (IllegalArgumentException e) {
            ContraUtils.log(TAG, "e", e, "Invalid URL: " + url);
            return synthesize(placeholderRequest(), HttpURLConnection.HTTP_UNAVAILABLE, "Invalid URL: " + url);
        }
        try {
            // execute blocks the calling thread until the response arrives, so a slow server holds
            // up whoever called get.
            return mClient.newCall(request).execute();
        } catch (IOException e) {
            ContraUtils.log(TAG, "e", e, "GET " + url + " failed");
            // String.valueOf turns a null exception message into the text "null" rather than an
            // empty body.
            return synthesize(request, HttpURLConnection.HTTP_UNAVAILABLE, String.valueOf(e.getMessage()));
        }
    }

    /**
     * A local 404 response with the given message, made without any network call. It carries a
     * placeholder request so readers of request().url() get a value.
     */
    public Response defaultResponse(String message) {
        return synthesize(placeholderRequest(), HttpURLConnection.HTTP_NOT_FOUND, message);
    }

    private static Request placeholderRequest() {
        return new Request.Builder().url(PLACEHOLDER_URL).build();
    }

    private static Response synthesize(Request request, int code, String message) {
        // A null message becomes empty text, which serves as both the status message and the
        // plain-text body.
        String text = message != null ? message : "";
        return new Response.Builder()
                .request(request)
                .protocol(Protocol.HTTP_1_1)
                .code(code)
                .message(text)
                .body(ResponseBody.create(TEXT, text))
                .build();
    }
}
