/*
 * Turns an HTTP response into a stored file and returns its status. A 200 body is checked
 * according to the package type and written through AtomicFileManager, and a 304 leaves the local
 * file untouched. Every other outcome goes through cleanETagAndThrowError, which removes the ETag
 * saved for the request URL before throwing FileUpdateFailedException.
 */
package com.lanravo.storage;

import android.content.Context;

import com.lanravo.debug.DebugStatusFlags;
import com.lanravo.util.ContraUtils;

import java.io.IOException;
import java.net.HttpURLConnection;

import okhttp3.Request;
import okhttp3.Response;

public class FileUpdateResponseHandler {
    private static final String TAG = "FileUpdateResponseHandler";
    /**
     * May be null, in which case failures throw without clearing any ETag.
     */
    private final PreferencesManager.LanravoManager mPreferencesManager;

    public FileUpdateResponseHandler(PreferencesManager.LanravoManager preferencesManager) {
        this.mPreferencesManager = preferencesManager;
    }

    /**
     * Always throws, and callers rely on that: code after a call here is never reached. A missing
     * request gives the URL string "null", and a missing response gives the code -1.
     */
    private void cleanETagAndThrowError(String message, Response response, Exception exception) throws FileUpdateFailedException {
        Request request = response != null ? response.request() : null;
        String url = request != null && request.url() != null ? request.url().toString() : "null";
        if(mPreferencesManager != null) {
            mPreferencesManager.removeETag(url);
        }
        int responseCode = response != null ? response.code() : -1;
        throw new FileUpdateFailedException(message, url, responseCode, exception);
    }

    private void handleResourceUpdate(Context context, Response response, String path, OtaPackageType type) throws FileUpdateFailedException {
        // The throw inside cleanETagAndThrowError ends the method, so body() is never read as null
        // below.
        if(response.body() == null) {
            cleanETagAndThrowError("Null Response Body for " + type.name(), response, null);
        }
        try(AtomicFileManager fileManager = new AtomicFileManager(path, false, context)) {
            String responseBody = response.body().string();

            // do some content validation here
            boolean validResponse = false;
            // Theme and ImagePrefetchList are stored unchecked, and JsBundle must pass
            // DebugStatusFlags.isValid. Any other type keeps validResponse false and fails.
            switch(type) {
                case Theme:
                case ImagePrefetchList:
                    validResponse = true;
                    break;
                case JsBundle:
                    validResponse = DebugStatusFlags.isValid(responseBody);
                    break;
            }

            if(validResponse) {
                fileManager.updateFile(responseBody.getBytes()); // atomic feature handled by AtomicFileManager
            } else {
                cleanETagAndThrowError("Invalid bundle for " + type.name(), response, null);
            }
        } catch (IOException e) {
            // Reading the body or writing the file can raise IOException; it clears the ETag like
            // any other failure.
            cleanETagAndThrowError(e.getMessage(), response, e);
        }
    }

    /**
     * Returns only 200 or 304; every other status throws.
     */
    public int handleResponseAndPersistFile(Context context, Response response, String localPath, OtaPackageType type) throws FileUpdateFailedException {
        switch(response.code()) {
            case HttpURLConnection.HTTP_OK:
                ContraUtils.log(TAG, "d", "update: RemoteUrl Request SUCCESS: " + response.request().url());
                handleResourceUpdate(context, response, localPath, type);
                break;
            case HttpURLConnection.HTTP_NOT_MODIFIED:
                ContraUtils.log(TAG, "d", "update: RemoteUrl Resource Not-Modified");
                break;
            default:
                cleanETagAndThrowError("Unhandled Response: " + response.code(), response, null); // cleans etag and throws
                break;
        }
        return response.code();
    }
}
