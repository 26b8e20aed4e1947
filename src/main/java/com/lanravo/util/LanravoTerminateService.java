/*
 * Runs as a foreground service with a low-priority ongoing notification while a match is current.
 * While it runs, removing the app's task calls onTaskRemoved, which reports the match as aborted
 * through ReportScoreManager, flags the abort type on AbortObserver for that call only, and
 * finalizes the match. The static sRunning reference lets stopIfRunning end the live instance from
 * elsewhere; onDestroy clears it.
 */
package com.lanravo.util;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import com.lanravo.Lanravo;
import com.lanravo.LanravoApplicationDelegate;
import com.lanravo.context.LanravoContext;
import com.lanravo.model.Match;
import com.lanravo.model.User;
import com.lanravo.report.ReportScoreManager;
import com.lanravo.storage.LanravoUserPreferences;

/**
 * Foreground service that runs during a match. If the user removes the app's task while a match
 * is current, it reports the match as aborted.
 */
public class LanravoTerminateService extends Service {

    private static final String TAG = "LanravoTerminateService";
    private static final String CHANNEL_ID = "lanravoMatch";
    /**
     * A fixed id, so every start reuses the same notification instead of adding another.
     */
    private static final int NOTIFICATION_ID = 7301;

    /**
     * The instance last started; stopIfRunning reads it, and only that same instance clears it in
     * onDestroy.
     */
    private static LanravoTerminateService sRunning;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Called promptly, as a foreground start requires.
        startForeground(NOTIFICATION_ID, buildNotification());
        sRunning = this;
        // Started without a current match, it stops at once, but only after it has gone
        // foreground.
        if (LanravoContext.getCurrentMatch() == null) {
            stopSelf();
        }
        // START_NOT_STICKY: if the system kills the process, the service is not recreated.
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        Match match = LanravoContext.getCurrentMatch();
        LanravoApplicationDelegate.AppComponent component = LanravoApplicationDelegate.getComponent();
        User user = LanravoUserPreferences.instance(this).getUser();
        // All three are needed for the report; otherwise nothing is reported and the service just
        // stops.
        if (match != null && component != null && user != null) {
            ContraUtils.log(TAG, "w", "Task removed during match " + match.getId() + ", reporting abort");
            // Set before the report and read back as its abort type, then cleared so that later
            // reports do not carry TASK_REMOVED.
            AbortObserver.getInstance().setAbnormalAbortType(AbortObserver.TASK_REMOVED);
            component.reportScoreManager().reportAbortedMatch(user, match, null,
                    new ReportScoreManager.ReportListener() { }, 0,
                    AbortObserver.getInstance().getAbnormalAbortType(), true);
            AbortObserver.getInstance().setAbnormalAbortType(null);
            Lanravo.finalizeMatch();
        }
        stopSelf();
    }

    @Override
    public void onDestroy() {
        // A newer instance may already have replaced sRunning, so only the matching instance
        // clears it.
        if (sRunning == this) {
            sRunning = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Stops the service if it is running; called when the current match is cleared.
     */
    public static void stopIfRunning() {
        LanravoTerminateService service = sRunning;
        if (service != null) {
            service.stopSelf();
        }
    }

    private Notification buildNotification() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            manager.createNotificationChannel(
                    new NotificationChannel(CHANNEL_ID, "Match", NotificationManager.IMPORTANCE_LOW));
        }
        // Falls back to a platform icon when the app declares none (icon id 0).
        int icon = getApplicationInfo().icon != 0 ? getApplicationInfo().icon : android.R.drawable.ic_media_play;
        return new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(icon)
                .setContentTitle("Match in progress")
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .setOngoing(true)
                .build();
    }
}
