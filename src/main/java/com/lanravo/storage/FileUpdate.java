/*
 * Downloads one remote file in the background for a JobScheduler job and reports the outcome.
 * UpdateJobService copies the job extras into a Bundle and runs an UpdateTask on the AsyncTask
 * thread pool. The task checks the bundle, fetches the URL through the shared HTTP_CLIENT and
 * hands the response to FileUpdateResponseHandler, which stores the file and returns the HTTP
 * status. Back on the main thread, the task passes that status with the request code to the asset
 * manager, and the job's subclass of the task then calls jobFinished. Stopping or destroying the
 * service cancels the task.
 */
package com.lanravo.storage;

import android.annotation.SuppressLint;
import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;
import androidx.annotation.VisibleForTesting;

import com.lanravo.LanravoApplicationDelegate;
import com.lanravo.util.AdHocHttpClient;

import java.lang.ref.WeakReference;
import java.util.Locale;

import okhttp3.Response;

class FileUpdate {

    /**
     * Static and not final, so it can be reassigned. Each UpdateTask reads it at the moment update
     * runs rather than keeping its own copy.
     */
    @VisibleForTesting
    static AdHocHttpClient HTTP_CLIENT = new AdHocHttpClient(LanravoApplicationDelegate.getOkHttpClient());

    /**
     * Only level "e" reaches Logcat. "d" returns early and any other level falls through and is
     * dropped, so every debug call in this file is silent.
     */
    private static void log(String tag, String level, String msg) {
        if(level.equals("d")) {
            // debug messages are not logged
            return;
        } else if(level.equals("e")) {
            Log.e(tag, msg);
        }
    }

    @VisibleForTesting
    static class UpdateTask extends AsyncTask<Void, Void, Integer> {
        private static final String TAG = "FILE_UPDATE.UPDATE_TASK";
        private static final String RESOURCE_NOT_FOUND = "Resource not found";

        @VisibleForTesting Bundle mBundle;
        /**
         * Weak so the task does not keep the context alive. get() can return null by the time
         * update runs, and that null is passed straight to the handler.
         */
        WeakReference<Context> mContext;

        UpdateTask(Bundle bundle, @NonNull Context context) {
            this.mBundle = bundle;
            this.mContext = new WeakReference<>(context);
        }

        /**
         * URL, path and package type must all be present and hold String values, so a key mapped
         * to null fails the instanceof check. The request code is optional here.
         */
        private boolean isBundleValid() {
            if (mBundle == null ||
                    !mBundle.containsKey(FileUpdateIntentService.EXTRA_REMOTE_URL) ||
                    !mBundle.containsKey(FileUpdateIntentService.EXTRA_LOCAL_PATH) ||
                    !mBundle.containsKey(FileUpdateIntentService.EXTRA_OTA_PACKAGE_TYPE))
                return false;
            return (mBundle.get(FileUpdateIntentService.EXTRA_REMOTE_URL) instanceof String &&
                    mBundle.get(FileUpdateIntentService.EXTRA_LOCAL_PATH) instanceof String &&
                    mBundle.get(FileUpdateIntentService.EXTRA_OTA_PACKAGE_TYPE) instanceof String);
        }

        private int update(String url, String path, OtaPackageType type) {
            try {
                // The try-with-resources closes the response whether the handler returns or
                // throws. A null URL gets a default response built from RESOURCE_NOT_FOUND instead
                // of a request.
                try (Response response = url != null ? FileUpdate.HTTP_CLIENT.get(url) : FileUpdate.HTTP_CLIENT.defaultResponse(RESOURCE_NOT_FOUND)) {
                    // The handler returns 200 or 304 and throws for any other status, so this
                    // method yields one of those two, or -1 from the catch below.
                    return new FileUpdateResponseHandler(LanravoApplicationDelegate.getLanravoPreferencesManager()).
                            handleResponseAndPersistFile(mContext.get(), response, path, type);
                }
            } catch (FileUpdateFailedException e) {
                FileUpdate.log(TAG, "e", e.getMessage());
                return -1;
            }
        }

        @Override
        protected Integer doInBackground(Void... voids) {
            if(!isBundleValid()) return -1;

            String url = mBundle.getString(FileUpdateIntentService.EXTRA_REMOTE_URL);
            String path = mBundle.getString(FileUpdateIntentService.EXTRA_LOCAL_PATH); //get url and path and type from bundle
            // valueOf throws IllegalArgumentException when the stored name matches no constant.
            OtaPackageType type = OtaPackageType.valueOf(mBundle.getString(FileUpdateIntentService.EXTRA_OTA_PACKAGE_TYPE));

            // Although log drops "d" messages, the String.format call still runs.
            FileUpdate.log(TAG, "d", String.format(Locale.getDefault(), "doInBackground: url: %s, path: %s, type: %s", url, path, type));

            return update(url, path, type);
        }

        @Override
        protected void onPostExecute(Integer result) {
            FileUpdate.log(TAG, "d", "doInBackground: update COMPLETE: " + result);
            // The result is reported only when a request code was supplied;
            // startUpdateOnBackground always puts one. With no asset manager the result is
            // dropped.
            if(this.mBundle.containsKey(FileUpdateIntentService.EXTRA_REQUEST_CODE)) {
                LanravoAssetManager lanravoAssetManager = LanravoApplicationDelegate.getAssetManager();
                if(lanravoAssetManager != null) {
                    lanravoAssetManager.onFileUpdateResult(this.mBundle.getInt(FileUpdateIntentService.EXTRA_REQUEST_CODE), result);
                }
            }
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public static class UpdateJobService extends JobService {
        private static final String TAG = "FILE_UPDATE.JOB";

        /**
         * Kept so onStopJob and onDestroy can cancel the running task.
         */
        @VisibleForTesting UpdateTask mUpdateTask;

        @Override
        public void onDestroy() {
            // cancel(true) interrupts the worker thread. A cancelled AsyncTask calls onCancelled
            // instead of onPostExecute, so neither the asset manager callback nor jobFinished runs
            // afterwards.
            if(this.mUpdateTask != null) {
                this.mUpdateTask.cancel(true);
            }
            super.onDestroy();
        }

        @SuppressLint("StaticFieldLeak")
        @Override
        public boolean onStartJob(final JobParameters params) {
            FileUpdate.log(TAG, "d", "UpdateJobService: lazyUpdate received");

            // Job extras arrive as a PersistableBundle; copying them into a Bundle gives
            // UpdateTask the type it reads.
            Bundle bundle = new Bundle(params.getExtras());
            // super.onPostExecute runs first, so the asset manager hears the result before
            // jobFinished(params, false) ends the job without asking for a reschedule.
            mUpdateTask = new UpdateTask(bundle, getBaseContext()) {
                @Override
                protected void onPostExecute(Integer result) {
                    super.onPostExecute(result);
                    jobFinished(params, false);
                }
            };

            // The thread pool lets several update jobs run at once instead of queuing on the
            // default serial executor.
            mUpdateTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

            // return true since we still have work to do on asyncTask thread
            return true;
        }

        /**
         * Cancels the running update task.
         * @param params JobParameters
         * @return always true
         */
        @Override
        public boolean onStopJob(JobParameters params) {
            // Returning true asks JobScheduler to reschedule the stopped job.
            if(this.mUpdateTask != null) {
                this.mUpdateTask.cancel(true);
            }
            return true;
        }

    }
}
