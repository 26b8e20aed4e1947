/*
 * Logs the results of background updates, at error level for -1 and debug level otherwise. It
 * keeps the application context rather than the one passed in.
 */
package com.lanravo.storage;

import android.content.Context;

import com.lanravo.util.ContraUtils;

/**
 * Receives the results of OTA files updated in the background (FileUpdate.UpdateJobService).
 */
public class LanravoAssetManager {

    private static final String TAG = "LanravoAssetManager";

    private final Context mContext;

    public LanravoAssetManager(Context context) {
        Context app = context.getApplicationContext();
        mContext = app != null ? app : context;
    }

    /**
     * Logs the result of a background update: 200 stored, 304 not modified, -1 failed.
     */
    public void onFileUpdateResult(int requestCode, Integer result) {
        // The null check comes first because comparing a null Integer with -1 would unbox it and
        // throw.
        ContraUtils.log(TAG, result != null && result == -1 ? "e" : "d",
                "Background update " + requestCode + " finished: " + result);
    }
}
