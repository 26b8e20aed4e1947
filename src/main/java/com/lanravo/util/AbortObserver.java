/*
 * Holds one process-wide abort reason in a singleton: whoever detects an abnormal end sets it, the
 * abort report reads it, and setting null clears it.
 */
package com.lanravo.util;

/**
 * Remembers why a match ended abnormally, so the abort report can say so.
 */
public final class AbortObserver {

    /**
     * The app's task was removed (swiped away) while a match was running.
     */
    public static final String TASK_REMOVED = "TASK_REMOVED";

    private static final AbortObserver INSTANCE = new AbortObserver();

    /**
     * Volatile, so a value set on one thread is seen by a reader on another thread without
     * locking.
     */
    private volatile String mAbnormalAbortType;

    private AbortObserver() {
    }

    public static AbortObserver getInstance() {
        return INSTANCE;
    }

    /**
     * The abnormal abort type, or null when the game itself aborted the match.
     */
    public String getAbnormalAbortType() {
        return mAbnormalAbortType;
    }

    /**
     * Records an abnormal abort type; null clears it.
     */
    public void setAbnormalAbortType(String abortType) {
        mAbnormalAbortType = abortType;
    }
}
