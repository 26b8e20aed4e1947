/*
 * Builds one Retrofit 1 RestAdapter and creates the four service proxies from it, so all of them
 * share the endpoint, the interceptor, the Gson converter and the HTTP client. The endpoint and
 * the token are looked up from preferences on each request, so a changed server address or a new
 * sign-in takes effect without building a new client. Requests go out through the nested
 * HttpClient. It copies each Retrofit request into an okhttp3 request on the shared OkHttp client
 * and copies the answer back into a Retrofit Response with a fully buffered body.
 */
package com.lanravo.api;

import android.content.Context;

import com.lanravo.BuildConfig;
import com.lanravo.Lanravo;
import com.lanravo.LanravoApplicationDelegate;
import com.lanravo.storage.LanravoPreferences;
import com.lanravo.storage.LanravoUserPreferences;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;
import retrofit.Endpoint;
import retrofit.RestAdapter;
import retrofit.client.Client;
import retrofit.client.Header;
import retrofit.client.Request;
import retrofit.client.Response;
import retrofit.converter.GsonConverter;
import retrofit.mime.TypedByteArray;
import retrofit.mime.TypedOutput;

/**
 * Holds the server's service proxies. One RestAdapter serves them all: the server address is read
 * from LanravoPreferences on every request, and each request carries the API key and, once signed
 * in, the user's access token. Callbacks run on the main thread.
 */
public class ApiClient {

    /** Header that carries BuildConfig.API_KEY. */
    public static final String API_KEY_HEADER = "X-Lanravo-Api-Key";

    private final LanravoApi mApi;
    private final UserApi mUserApi;
    private final OAuthApi mOAuthApi;
    private final ProgressionApi mProgressionApi;

    public ApiClient(Context context) {
        // The application context is kept, so the proxies, which live as long as this client, hold
        // no activity; the given context is used only when it has no application context.
        final Context appContext = context.getApplicationContext() != null
                ? context.getApplicationContext() : context;

        RestAdapter restAdapter = new RestAdapter.Builder()
                .setEndpoint(new Endpoint() {
                    @Override
                    public String getUrl() {
                        // Evaluated on each request, so changing the stored game URL redirects
                        // later calls without building a new adapter.
                        return LanravoPreferences.instance(appContext).getLanravoGameUrl();
                    }

                    @Override
                    public String getName() {
                        return "lanravo";
                    }
                })
                .setClient(new HttpClient())
                .setRequestInterceptor(request -> {
                    request.addHeader(API_KEY_HEADER, BuildConfig.API_KEY);
                    // With no stored token, the Authorization header is left out entirely, and
                    // anonymous calls such as sign-in go out with the API key alone.
                    String token = LanravoUserPreferences.instance(appContext).getAccessToken();
                    if (token != null) {
                        request.addHeader("Authorization", "Bearer " + token);
                    }
                })
                .setConverter(new GsonConverter(Lanravo.GSON))
                .build();

        mApi = restAdapter.create(LanravoApi.class);
        mUserApi = restAdapter.create(UserApi.class);
        mOAuthApi = restAdapter.create(OAuthApi.class);
        mProgressionApi = restAdapter.create(ProgressionApi.class);
    }

    /** Game settings, support info, ad units, matches, scores and push tokens. */
    public LanravoApi api() {
        return mApi;
    }

    /** User, profile, shoutout, trophy and heartbeat calls. */
    public UserApi user() {
        return mUserApi;
    }

    /** Sign-in and password reset. */
    public OAuthApi oauth() {
        return mOAuthApi;
    }

    /** Per-player progression values. */
    public ProgressionApi progression() {
        return mProgressionApi;
    }

    /**
     * Runs Retrofit's requests on okhttp3. The JDK's HttpURLConnection refuses PATCH and drops the
     * body of a 401 answer to a POST, which the sign-in error needs.
     */
    private static class HttpClient implements Client {
        @Override
        public Response execute(Request request) throws IOException {
            okhttp3.Request.Builder builder = new okhttp3.Request.Builder().url(request.getUrl());
            for (Header header : request.getHeaders()) {
                builder.addHeader(header.getName(), header.getValue());
            }
            // Set after the headers. It takes its body from body(), which supplies an empty one
            // where OkHttp requires a body.
            builder.method(request.getMethod(), body(request));

            // execute() blocks. Retrofit calls this client on its own executor and delivers the
            // callbacks on the main thread.
            okhttp3.Response response = LanravoApplicationDelegate.getOkHttpClient().newCall(builder.build()).execute();
            List<Header> headers = new ArrayList<>();
            // Copied by index, so repeated headers stay separate entries instead of being merged.
            for (int i = 0; i < response.headers().size(); i++) {
                headers.add(new Header(response.headers().name(i), response.headers().value(i)));
            }
            ResponseBody body = response.body();
            // bytes() reads the whole body and closes it, so the OkHttp response needs no separate
            // close; a missing body becomes an empty array.
            byte[] bytes = body != null ? body.bytes() : new byte[0];
            MediaType type = body != null ? body.contentType() : null;
            // The octet-stream fallback gives TypedByteArray a non-null type when the server sends
            // no Content-Type.
            return new Response(request.getUrl(), response.code(), response.message(), headers,
                    new TypedByteArray(type != null ? type.toString() : "application/octet-stream", bytes));
        }

        private static RequestBody body(Request request) throws IOException {
            TypedOutput output = request.getBody();
            if (output == null) {
                String method = request.getMethod();
                // OkHttp rejects POST, PUT and PATCH without a body, so these get an empty one.
                // GET and DELETE with no body are sent without one.
                boolean needsBody = "POST".equals(method) || "PUT".equals(method) || "PATCH".equals(method);
                return needsBody ? RequestBody.create(null, new byte[0]) : null;
            }
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            // The whole body is buffered in memory before the request is sent.
            output.writeTo(bytes);
            return RequestBody.create(MediaType.parse(output.mimeType()), bytes.toByteArray());
        }
    }
}
