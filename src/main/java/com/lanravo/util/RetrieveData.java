/*
 * Runs as an AsyncTask: doInBackground performs the GET with the SDK's shared OkHttp client on a
 * worker thread, and onPostExecute passes the result to the listener on the main thread. The
 * listener is read only when the result arrives, so it can be set or cleared until then.
 */
package com.lanravo.util;

import android.os.AsyncTask;

import com.lanravo.LanravoApplicationDelegate;

import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Fetches a URL with an HTTP GET off the main thread and hands the body to a listener on the main
 * thread. Any failure (bad URL, I/O error, non-2xx answer) gives an empty string, never null.
 */
public class RetrieveData extends AsyncTask<String, Void, String> {

    private static final String TAG = "RetrieveData";

    private JsonGetterListener mListener;

    /**
     * Receives the fetched body on the main thread.
     */
    public interface JsonGetterListener {
        void onJsonStringRetrieved(String result);
    }

    /**
     * Sets the listener called with the result; may be null.
     */
    public void setListener(JsonGetterListener listener) {
        mListener = listener;
    }

    @Override
    protected String doInBackground(String... urls) {
        // Only the first URL is used; any others are ignored.
        if (urls == null || urls.length == 0 || urls[0] == null) {
            ContraUtils.log(TAG, "w", "No URL to retrieve");
            return "";
        }
        try {
            Request request = new Request.Builder().url(urls[0]).get().build();
            // try-with-resources closes the response, releasing its connection, on every path.
            try (Response response = LanravoApplicationDelegate.getOkHttpClient().newCall(request).execute()) {
                ResponseBody body = response.body();
                // Example: a 404 answer is logged with its code and gives "".
                if (!response.isSuccessful() || body == null) {
                    ContraUtils.log(TAG, "w", "GET " + urls[0] + " answered " + response.code());
                    return "";
                }
                // Reads the whole body into one string.
                return body.string();
            }
        } catch (Exception e) {
            // This also covers a malformed URL rejected by the request builder, as well as network
            // failures.
            ContraUtils.log(TAG, "e", e, "GET " + urls[0] + " failed");
            return "";
        }
    }

    @Override
    protected void onPostExecute(String result) {
        if (mListener != null) {
            mListener.onJsonStringRetrieved(result != null ? result : "");
        }
    }
}
