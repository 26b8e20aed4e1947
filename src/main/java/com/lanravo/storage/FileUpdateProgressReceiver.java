/*
 * Turns update results sent through a ResultReceiver into log lines, one per result code. The
 * sender chooses the code and, for progress and failure, puts the value under the matching PARAM
 * key.
 */
package com.lanravo.storage;

import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;

import com.lanravo.util.ContraUtils;

/**
 * Receives the reports of FileUpdateIntentService: 1 progress (0-100 under
 * "com.lanravo.storage.param.Progress"), 2 stored, 3 not modified, -1 failed (the exception under
 * "com.lanravo.storage.param.Exception").
 */
public class FileUpdateProgressReceiver extends ResultReceiver {

    private static final String TAG = "FileUpdateProgressReceiver";

    public static final int RESULT_PROGRESS = 1;
    public static final int RESULT_STORED = 2;
    public static final int RESULT_NOT_MODIFIED = 3;
    public static final int RESULT_FAILED = -1;

    static final String PARAM_PROGRESS = "com.lanravo.storage.param.Progress";
    static final String PARAM_EXCEPTION = "com.lanravo.storage.param.Exception";

    /**
     * @param handler the thread reports run on, or null for any thread
     */
    public FileUpdateProgressReceiver(Handler handler) {
        super(handler);
    }

    @Override
    protected void onReceiveResult(int resultCode, Bundle resultData) {
        // resultData is only read for RESULT_PROGRESS and RESULT_FAILED, so those two codes need a
        // Bundle; the others may send null.
        switch (resultCode) {
            case RESULT_PROGRESS:
                // getInt yields 0 when the key is missing.
                ContraUtils.log(TAG, "d", "Update progress: " + resultData.getInt(PARAM_PROGRESS) + "%");
                break;
            case RESULT_STORED:
                ContraUtils.log(TAG, "i", "Update stored");
                break;
            case RESULT_NOT_MODIFIED:
                ContraUtils.log(TAG, "i", "Update not modified");
                break;
            case RESULT_FAILED:
                // getSerializable returns the exception put there. For a
                // FileUpdateFailedException, its toString adds the URL and status code to the log
                // line.
                ContraUtils.log(TAG, "e", "Update failed: " + resultData.getSerializable(PARAM_EXCEPTION));
                break;
            default:
                // Unexpected codes are logged, not thrown.
                ContraUtils.log(TAG, "w", "Unknown update result " + resultCode);
                break;
        }
    }
}
