/*
 * Wraps a Retrofit failure so callers can read the server's list of errors. The constructor copies
 * every part of the original error but swaps in a Gson converter built on the SDK's shared Gson.
 * getErrors then parses the response body into Error objects each time it is called.
 */
package retrofit;

import com.lanravo.Lanravo;
import com.lanravo.model.Error;

import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import retrofit.client.Response;
import retrofit.converter.GsonConverter;

/**
 * A RetrofitError whose body, when there is one, is the server's JSON array of errors. It sits in
 * package retrofit because RetrofitError's only constructor is package-private.
 */
public class LanravoError extends RetrofitError {

    /** Copies the given error: message, url, response, success type, kind and cause. */
    public LanravoError(RetrofitError error) {
        // Any body conversion done through RetrofitError uses a converter built on the SDK's Gson
        // instead of the original converter.
        super(error.getMessage(), error.getUrl(), error.getResponse(),
                new GsonConverter(Lanravo.GSON), error.getSuccessType(), error.getKind(),
                error.getCause());
        // Keeping the original stack trace makes the wrapper point to where the request failed,
        // not to where it was wrapped.
        setStackTrace(error.getStackTrace());
    }

    /**
     * Returns the errors in the response body, or null when there is no body (a network failure)
     * or the body is not a JSON array of errors.
     */
    public Error[] getErrors() {
        Response response = getResponse();
        if (response == null || response.getBody() == null) {
            return null;
        }
        try (InputStreamReader reader =
                     new InputStreamReader(response.getBody().in(), StandardCharsets.UTF_8)) {
            // The body stream is read on each call. Malformed JSON, a body that is not an array,
            // or an I/O error all land in the catch and give null.
            return Lanravo.GSON.fromJson(reader, Error[].class);
        } catch (Exception e) {
            return null;
        }
    }
}
