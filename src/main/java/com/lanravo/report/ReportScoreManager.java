/*
 * Queues score and abort reports and sends each as a separate request to the server. A report is
 * marked in flight while its request runs, so later send passes skip it. Success and non-network
 * errors remove the report and notify its callback and listener. A network error only clears the
 * flag, so the report goes out again on the next enqueue or processPendingReports. The list and
 * the flags are guarded by this object's lock, but network calls and callbacks run outside it.
 */
package com.lanravo.report;

import android.app.Activity;
import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.lanravo.LanravoScoreCallback;
import com.lanravo.api.LanravoApi;
import com.lanravo.model.Match;
import com.lanravo.model.Player;
import com.lanravo.model.User;
import com.lanravo.storage.LanravoPreferences;
import com.lanravo.storage.PreferencesManager;
import com.lanravo.util.ContraUtils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Sends match scores and aborts to the server. A report stays queued until the server answers
 * it: network failures keep it for the next send, an error answer drops it.
 */
@Singleton
public class ReportScoreManager {

    private static final String TAG = "REPORT_SCORE_MANAGER";
    /**
     * Writes null values as JSON null, so the stored result keeps every key the server sent.
     */
    private static final Gson RESULT_GSON = new GsonBuilder().serializeNulls().create();

    private final LanravoApi mLanravoApi;
    private final PreferencesManager.LanravoManager mLanravoManager;
    private final Context mContext;
    /**
     * Held in memory in enqueue order; two reports for one match are separate entries.
     */
    private final List<PendingReport> mPendingReports = new ArrayList<>();

    @Inject
    public ReportScoreManager(LanravoApi lanravoApi, PreferencesManager.LanravoManager lanravoManager, Context context) {
        mLanravoApi = lanravoApi;
        mLanravoManager = lanravoManager;
        mContext = context;
    }

    /**
     * Hears how a report ended. Every method has an empty default.
     */
    public interface ReportListener {

        /**
         * The server acknowledged the report.
         */
        default void onScoresReported() {
        }

        /**
         * The server's result, with true once it acknowledged the report; null and false when the
         * server refused it.
         */
        default void onReportResult(HashMap response, boolean lanravoReceivedResults) {
        }
    }

    /**
     * Reports the user's score for the match.
     *
     * @param scoreTwo an optional second value, may be null
     * @param callback hears success or failure, may be null
     */
    public void reportScore(User user, Match match, BigDecimal score, BigDecimal scoreTwo, ReportListener listener,
                            LanravoScoreCallback callback, int retryCount, boolean autoCalculateScore) {
        LanravoApi.ScoreReport body = createBody(user, match, scoreTwo, retryCount, autoCalculateScore);
        // The score is set only here; an abort report leaves it unset.
        body.score = score;
        enqueue(new PendingReport(match.getId(), body, listener, callback));
    }

    /**
     * Reports the match as aborted by the user.
     *
     * @param abortType why the match ended abnormally, or null
     */
    public void reportAbortedMatch(User user, Match match, BigDecimal scoreTwo, ReportListener listener,
                                   int retryCount, String abortType, boolean autoCalculateScore) {
        LanravoApi.ScoreReport body = createBody(user, match, scoreTwo, retryCount, autoCalculateScore);
        body.aborted = true;
        body.abortType = abortType;
        // Aborts take no score callback, so only the listener hears the outcome.
        enqueue(new PendingReport(match.getId(), body, listener, null));
    }

    /**
     * True when no report is waiting for an answer from the server.
     */
    public synchronized boolean hasReportedScores() {
        // Reports in flight count as pending, so this stays false until every request has been
        // answered.
        return mPendingReports.isEmpty();
    }

    /**
     * Sends again every queued report that is not waiting for an answer.
     */
    public void processPendingReports(Activity activity) {
        // Reports already in flight are skipped, so calling this while requests are running sends
        // no duplicates.
        sendPendingReports();
    }

    private static LanravoApi.ScoreReport createBody(User user, Match match, BigDecimal scoreTwo, int retryCount,
                                                     boolean autoCalculateScore) {
        LanravoApi.ScoreReport body = new LanravoApi.ScoreReport();
        Player player = match.getPlayerByUser(user);
        // A user who is not among the match's players gives a null player id.
        body.playerId = player == null ? null : player.getId();
        body.scoreTwo = scoreTwo;
        body.retryCount = retryCount;
        body.autoCalculateScore = autoCalculateScore;
        return body;
    }

    private void enqueue(PendingReport report) {
        // Only the add is locked; the send pass takes the lock again on its own.
        synchronized (this) {
            mPendingReports.add(report);
        }
        sendPendingReports();
    }

    private void sendPendingReports() {
        // Reports are marked under the lock and sent after it is released, so two passes never
        // send the same report and the lock is not held across the network call.
        List<PendingReport> toSend = new ArrayList<>();
        synchronized (this) {
            for (PendingReport report : mPendingReports) {
                if (!report.inFlight) {
                    report.inFlight = true;
                    toSend.add(report);
                }
            }
        }
        for (PendingReport report : toSend) {
            send(report);
        }
    }

    private void send(final PendingReport report) {
        ContraUtils.log(TAG, "d", "Reporting " + (report.body.aborted ? "abort" : "score") + " for match " + report.matchId);
        mLanravoApi.reportScore(report.matchId, report.body, new Callback<HashMap>() {
            @Override
            public void success(HashMap result, Response response) {
                onAcknowledged(report, result);
            }

            @Override
            public void failure(RetrofitError error) {
                onFailed(report, error);
            }
        });
    }

    private void onAcknowledged(PendingReport report, HashMap result) {
        synchronized (this) {
            // Removal is by identity, since PendingReport keeps the default Object equality.
            mPendingReports.remove(report);
        }
        ContraUtils.log(TAG, "d", "Score acknowledged for match " + report.matchId);
        mLanravoManager.setMatchHasReportedScore(report.matchId, report.matchId);
        // The whole server result is stored as JSON, replacing the one stored for any earlier
        // match.
        LanravoPreferences.instance(mContext).setLastReportedMatchJson(RESULT_GSON.toJson(result));
        if (report.callback != null) {
            // The score callback is told first; then the listener gets the result, followed by
            // onScoresReported.
            report.callback.success();
        }
        if (report.listener != null) {
            report.listener.onReportResult(result, true);
            report.listener.onScoresReported();
        }
    }

    private void onFailed(PendingReport report, RetrofitError error) {
        // Only a network failure, where the request may not have reached the server, keeps the
        // report; HTTP, conversion and unexpected errors drop it.
        if (error.getKind() == RetrofitError.Kind.NETWORK) {
            // Kept in the queue for the next send.
            synchronized (this) {
                // Done under the lock because sendPendingReports reads and sets this flag while
                // holding it.
                report.inFlight = false;
            }
            ContraUtils.log(TAG, "w", error, "Score report for match " + report.matchId + " not sent, kept for retry");
            return;
        }
        synchronized (this) {
            mPendingReports.remove(report);
        }
        // An HTTP error names its status, as in "HTTP 500"; other kinds have no response, so the
        // error message is used instead.
        String message = error.getResponse() != null
                ? "Score report refused for match " + report.matchId + ": HTTP " + error.getResponse().getStatus()
                : "Score report failed for match " + report.matchId + ": " + error.getMessage();
        ContraUtils.log(TAG, "e", error, message);
        if (report.callback != null) {
            report.callback.failure(new Exception(message, error));
        }
        if (report.listener != null) {
            report.listener.onReportResult(null, false);
        }
    }

    /**
     * A report waiting for the server's answer.
     */
    private static final class PendingReport {
        final String matchId;
        final LanravoApi.ScoreReport body;
        final ReportListener listener;
        final LanravoScoreCallback callback;
        /**
         * Set when a send pass picks the report and cleared only by a network failure; a report
         * that succeeds or is dropped is removed while still marked.
         */
        boolean inFlight;

        PendingReport(String matchId, LanravoApi.ScoreReport body, ReportListener listener,
                      LanravoScoreCallback callback) {
            this.matchId = matchId;
            this.body = body;
            this.listener = listener;
            this.callback = callback;
        }
    }
}
