/*
 * Performs a blocking conditional GET and returns a response whose body reports read progress. get
 * validates the URL and adds If-None-Match from the ETag stored under the parsed URL. It then runs
 * the call on the app's shared OkHttpClient, stores a new ETag only for a 200 answer, and wraps
 * the body in ProgressResponseBody. Progress callbacks run on whatever thread reads the body.
 */
package com.lanravo.storage;

import androidx.annotation.NonNull;

import com.lanravo.LanravoApplicationDelegate;

import java.io.IOException;
import java.net.HttpURLConnection;

import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okio.Buffer;
import okio.BufferedSource;
import okio.ForwardingSource;
import okio.Okio;
import okio.Source;

/**
 * Synchronous GET client for OTA files that reports download progress while the response body is
 * read. It sends the stored ETag as If-None-Match and stores the ETag of a 200 answer.
 */
public class DownloadProgressHttpClient {

    /**
     * Receives progress while the body is read: bytes read so far, the body length (-1 when
     * unknown) and whether the body is finished.
     */
    public interface ProgressListener {
        void update(long bytesRead, long contentLength, boolean done);
    }

    private final ProgressListener mListener;

    public DownloadProgressHttpClient(ProgressListener listener) {
        mListener = listener;
    }

    /**
     * Fetches the URL. The caller reads and closes the response; progress fires during that read.
     */
    public Response get(String url) throws IOException {
        // HttpUrl.parse returns null for a malformed or non-HTTP URL, so both cases become an
        // IOException before any request is sent.
        if (url == null || HttpUrl.parse(url) == null) {
            throw new IOException("Invalid URL: " + url);
        }
        PreferencesManager.LanravoManager preferences = LanravoApplicationDelegate.getLanravoPreferencesManager();
        // The normalized form of the URL is the ETag key, so equivalent spellings of a URL share
        // one entry.
        String key = HttpUrl.parse(url).toString();

        Request.Builder request = new Request.Builder().url(url);
        if (preferences != null && preferences.hasETag(key)) {
            request.header("If-None-Match", preferences.getETag(key));
        }

        // execute() blocks the calling thread until the response headers arrive.
        Response response = LanravoApplicationDelegate.getOkHttpClient().newCall(request.build()).execute();

        String etag = response.header("ETag");
        // A 304 answer keeps the earlier ETag, and error answers never store one.
        if (preferences != null && response.code() == HttpURLConnection.HTTP_OK && etag != null) {
            preferences.updateETag(response.request().url().toString(), etag);
        }
        // With no body or no listener, the response is returned untouched.
        if (response.body() == null || mListener == null) {
            return response;
        }
        return response.newBuilder().body(new ProgressResponseBody(response.body(), mListener)).build();
    }

    /**
     * Passes the body through and reports every read to the listener.
     */
    private static class ProgressResponseBody extends ResponseBody {
        private final ResponseBody mBody;
        private final ProgressListener mListener;
        private BufferedSource mSource;

        ProgressResponseBody(ResponseBody body, ProgressListener listener) {
            mBody = body;
            mListener = listener;
        }

        @Override
        public MediaType contentType() {
            return mBody.contentType();
        }

        @Override
        public long contentLength() {
            return mBody.contentLength();
        }

        @Override
        public BufferedSource source() {
            // The source is created once, so repeated source() calls share one stream and one
            // running total.
            if (mSource == null) {
                mSource = Okio.buffer(track(mBody.source()));
            }
            return mSource;
        }

        private Source track(Source source) {
            return new ForwardingSource(source) {
                long mTotal = 0L;

                @Override
                public long read(@NonNull Buffer sink, long byteCount) throws IOException {
                    long read = super.read(sink, byteCount);
                    // The end-of-stream value -1 adds nothing to the total. A 1000-byte body read
                    // as 400 bytes, then 600, then the end reports (400,1000,false),
                    // (1000,1000,false) and (1000,1000,true).
                    mTotal += read != -1 ? read : 0;
                    mListener.update(mTotal, mBody.contentLength(), read == -1);
                    return read;
                }
            };
        }
    }
}
