package com.lanravo.storage;

import android.content.Context;

import androidx.annotation.Nullable;

import com.lanravo.util.ContraUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * Receives the results of OTA files updated in the background (FileUpdate.UpdateJobService).
 */
public class LanravoAssetManager {

    private static final String TAG = "LanravoAssetManager";

    private final Context mContext;
    private final Map<Integer, Integer> mResults = new HashMap<>();

    public LanravoAssetManager(Context context) {
        Context app = context.getApplicationContext();
        mContext = app != null ? app : context;
    }

    /**
     * Records the result of a background update: 200 stored, 304 not modified, -1 failed.
     */
    public synchronized void onFileUpdateResult(int requestCode, Integer result) {
        mResults.put(requestCode, result);
        ContraUtils.log(TAG, result != null && result == -1 ? "e" : "d",
                "Background update " + requestCode + " finished: " + result);
    }

    /**
     * The last result recorded for the request code, or null.
     */
    @Nullable
    public synchronized Integer getFileUpdateResult(int requestCode) {
        return mResults.get(requestCode);
    }
}
