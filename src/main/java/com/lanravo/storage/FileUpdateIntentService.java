/*
 * Starts a download of a remote file to a local path in one of two ways. startUpdateOnBackground
 * schedules a JobScheduler job handled by FileUpdate.UpdateJobService, which reads back the same
 * extra keys declared here; startUpdateWithProgress sends an intent to this service instead.
 * onHandleIntent checks the extras and calls handleUpdateWithProgress. That method downloads
 * through a DownloadProgressHttpClient whose listener feeds sendProgress, stores the file through
 * FileUpdateResponseHandler and turns the outcome into receiver results. lastSentProgress is
 * shared across calls but reset after each download, and IntentService hands intents to its single
 * worker thread one at a time, so downloads here never overlap.
 */
package com.lanravo.storage;

import android.app.IntentService;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.os.ResultReceiver;

import com.lanravo.LanravoApplicationDelegate;
import com.lanravo.util.ContraUtils;

import java.io.IOException;
import java.net.HttpURLConnection;

import okhttp3.Response;

/**
 * Runs one download at a time on the IntentService worker thread and reports progress to an
 * optional ResultReceiver. Result codes: 1 progress, 2 stored (200), 3 not modified (304), -1
 * failure with the exception under "com.lanravo.storage.param.Exception".
 */
public class FileUpdateIntentService extends IntentService {

    private static final String TAG = "FileUpdateIntentService";

    public static final String ACTION_UPDATE_WITH_PROGRESS = "com.lanravo.storage.action.UPDATE_WITH_PROGRESS";

    // Intent Extra: an integer passed back to LanravoAssetManager when the background update completes.
    public static final String EXTRA_REQUEST_CODE = "com.lanravo.storage.extra.REQUEST_CODE";
    /**
     * These keys serve both as Intent extras here and as PersistableBundle extras for the job, so
     * renaming one affects both paths.
     */
    public static final String EXTRA_REMOTE_URL = "com.lanravo.storage.extra.REMOTE_URL";
    public static final String EXTRA_LOCAL_PATH = "com.lanravo.storage.extra.LOCAL_PATH";
    public static final String EXTRA_OTA_PACKAGE_TYPE = "com.lanravo.storage.extra.OTA_PACKAGE_TYPE";
    public static final String EXTRA_UPDATE_PROGRESS_RECEIVER = "com.lanravo.storage.extra.UPDATE_PROGRESS_RECEIVER";

    /**
     * Highest percentage already sent for the current download. -1 means none yet, so even a first
     * value of 0 is sent.
     */
    private int lastSentProgress = -1;

    public FileUpdateIntentService() {
        super("FileUpdateIntentService");
    }

    private void sendProgress(ResultReceiver receiver, long bytesRead, long contentLength, boolean done) {
        if (receiver == null) return;
        // Nothing is sent for the final done call or before any bytes arrive. Completion is
        // reported by RESULT_STORED or RESULT_NOT_MODIFIED instead.
        if (!done && bytesRead > 0) {
            Bundle bundle = new Bundle();
            // Integer percentage: 2,500 of 10,000 bytes gives 250,000 / 10,000 = 25. A negative
            // result, as with a contentLength of -1, is never above lastSentProgress and so is
            // never sent.
            int progress = (int) (bytesRead * 100 / contentLength);

            // Many chunks land on the same percentage; after 25 was sent, another 25 is skipped
            // and only 26 goes out.
            if (progress <= lastSentProgress) return; // no updates necessary
            lastSentProgress = progress;

            bundle.putInt(FileUpdateProgressReceiver.PARAM_PROGRESS, progress);
            receiver.send(FileUpdateProgressReceiver.RESULT_PROGRESS, bundle);
        }
    }

    private void handleUpdateWithProgress(int requestCode, String url, final String path, OtaPackageType type, final ResultReceiver receiver) {

        // Every chunk the client reads is passed to sendProgress with the same receiver, which may
        // be null.
        final DownloadProgressHttpClient httpClient = new DownloadProgressHttpClient((bytesRead, contentLength, done) -> {
            sendProgress(receiver, bytesRead, contentLength, done);
        });

        // The try-with-resources closes the response on every path, including when the handler
        // throws.
        try (Response response = httpClient.get(url)){
            int statusCode = new FileUpdateResponseHandler(LanravoApplicationDelegate.getLanravoPreferencesManager())
                    .handleResponseAndPersistFile(getApplicationContext(), response, path, type);
            // Only 200 or 304 reach this switch, since the handler throws for any other status.
            // With no receiver, the result is not reported.
            if(receiver != null) {
                switch (statusCode) {
                    case HttpURLConnection.HTTP_OK:
                        receiver.send(FileUpdateProgressReceiver.RESULT_STORED, new Bundle());
                        break;
                    case HttpURLConnection.HTTP_NOT_MODIFIED:
                        receiver.send(FileUpdateProgressReceiver.RESULT_NOT_MODIFIED, new Bundle());
                        break;
                    default:
                        break;
                }
            }
        } catch(FileUpdateFailedException e) {
            if(receiver != null) {
                Bundle bundle = new Bundle();
                bundle.putSerializable(FileUpdateProgressReceiver.PARAM_EXCEPTION, e);
                receiver.send(FileUpdateProgressReceiver.RESULT_FAILED, bundle);
            }
        } catch (IOException e) {
            if(receiver != null) {
                Bundle bundle = new Bundle();
                bundle.putSerializable(FileUpdateProgressReceiver.PARAM_EXCEPTION, new FileUpdateFailedException("Network error", "", HttpURLConnection.HTTP_INTERNAL_ERROR, e));
                receiver.send(FileUpdateProgressReceiver.RESULT_FAILED, bundle);
            }
        } finally {
            // Resetting lets the next intent start from -1. Otherwise any percentage up to the
            // previous download's last value would be suppressed.
            lastSentProgress = -1;
        }

    }


    /**
     * The request code doubles as the job ID, and JobScheduler replaces a pending job that has the
     * same ID. Two updates scheduled with one code therefore leave only the later one.
     */
    public static void startUpdateOnBackground(Context context, int requestCode, String remoteUrl, String localPath, OtaPackageType packageType) {
            ComponentName serviceComponent = new ComponentName(context, FileUpdate.UpdateJobService.class);
            PersistableBundle bundle = new PersistableBundle();
            bundle.putInt(EXTRA_REQUEST_CODE, requestCode);
            bundle.putString(EXTRA_REMOTE_URL, remoteUrl);
            bundle.putString(EXTRA_LOCAL_PATH, localPath);
            // The enum is stored by name because PersistableBundle holds only simple types;
            // UpdateTask restores it with valueOf.
            bundle.putString(EXTRA_OTA_PACKAGE_TYPE, packageType.name());

            // The job needs any network connection, but the override deadline of 3,600,000 ms (one
            // hour) makes it run by then even if that constraint is unmet.
            JobInfo.Builder builder = new JobInfo.Builder(requestCode, serviceComponent).setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY).setOverrideDeadline(3600000L).setRequiresDeviceIdle(false);
            builder.setExtras(bundle);

            JobScheduler jobScheduler = (JobScheduler)context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
            // Without a JobScheduler, the job is silently not scheduled.
            if(jobScheduler != null) {
                jobScheduler.schedule(builder.build());
            }
    }

    public static void startUpdateWithProgress(Context context, int requestCode, String remoteUrl, String localPath, OtaPackageType packageType, FileUpdateProgressReceiver progressReceiver) {
        Intent intent = new Intent(context, FileUpdateIntentService.class);
        intent.setAction(ACTION_UPDATE_WITH_PROGRESS);
        intent.putExtra(EXTRA_REQUEST_CODE, requestCode);
        intent.putExtra(EXTRA_REMOTE_URL, remoteUrl);
        intent.putExtra(EXTRA_LOCAL_PATH, localPath);
        intent.putExtra(EXTRA_OTA_PACKAGE_TYPE, packageType.name());
        // Leaving the receiver out still runs the download, just with no progress or result
        // callbacks.
        if(progressReceiver != null)
            intent.putExtra(EXTRA_UPDATE_PROGRESS_RECEIVER, progressReceiver);
        context.startService(intent);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            // The action and all three of URL, path and package type are required. The request
            // code falls back to -1 and the receiver to null.
            if (ACTION_UPDATE_WITH_PROGRESS.equals(action) && intent.hasExtra(EXTRA_REMOTE_URL)
                && intent.hasExtra(EXTRA_LOCAL_PATH) && intent.hasExtra(EXTRA_OTA_PACKAGE_TYPE)) {
                final String remoteUrl = intent.getStringExtra(EXTRA_REMOTE_URL);
                final String localPath = intent.getStringExtra(EXTRA_LOCAL_PATH);
                final int requestCode = intent.getIntExtra(EXTRA_REQUEST_CODE, -1);
                // valueOf throws IllegalArgumentException if the name matches no constant.
                final OtaPackageType packageType = OtaPackageType.valueOf(intent.getStringExtra(EXTRA_OTA_PACKAGE_TYPE));
                final ResultReceiver progressReceiver = intent.hasExtra(EXTRA_UPDATE_PROGRESS_RECEIVER) ?
                        intent.getParcelableExtra(EXTRA_UPDATE_PROGRESS_RECEIVER) : null;
                handleUpdateWithProgress(requestCode, remoteUrl, localPath, packageType, progressReceiver);
            } else {
                // Intents with another action or missing extras end here, and nothing is
                // downloaded.
                ContraUtils.log(TAG, "e", "File Update Service started without all intent extras");
            }
        }
    }
}
