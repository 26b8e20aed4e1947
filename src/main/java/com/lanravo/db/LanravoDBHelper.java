/*
 * Owns one SQLite database with a single key/value cache table, reached through a lazily built
 * process-wide instance. SQLiteOpenHelper runs onCreate on first open and onUpgrade when
 * DATABASE_VERSION rises; the upgrade drops and recreates the table, losing the cached rows.
 * clearDB empties the table, and clearDBOnExists avoids opening, and so creating, a database that
 * was never made.
 */
package com.lanravo.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.lanravo.util.ContraUtils;

/**
 * The SDK's local database: a cache of the signed-in user's data, wiped on log out and when the
 * first-time flow starts over.
 */
public class LanravoDBHelper extends SQLiteOpenHelper {

    private static final String TAG = "LanravoDBHelper";

    static final String DATABASE_NAME = "lanravo.db";
    private static final int DATABASE_VERSION = 1;

    /** Cached values by key. */
    static final String TABLE_CACHE = "lanravo_cache";

    private static volatile LanravoDBHelper sInstance;

    private final Context mContext;

    private LanravoDBHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        mContext = context;
    }

    /**
     * Returns the singleton, created with the application context on first use.
     */
    public static LanravoDBHelper getInstance(Context context) {
        // Double-checked locking: the volatile read lets callers skip the lock once the instance
        // exists, and the second check inside the lock stops two threads from both constructing
        // it.
        LanravoDBHelper helper = sInstance;
        if (helper != null) {
            return helper;
        }
        synchronized (LanravoDBHelper.class) {
            if (sInstance == null) {
                // Keeps the application context, so the singleton does not hold an activity alive;
                // the passed context is used only if none comes back.
                Context app = context.getApplicationContext();
                sInstance = new LanravoDBHelper(app != null ? app : context);
            }
            return sInstance;
        }
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + TABLE_CACHE + " (cache_key TEXT PRIMARY KEY, cache_value TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_CACHE);
        onCreate(db);
    }

    /**
     * Deletes every row of every table.
     */
    public synchronized void clearDB() {
        getWritableDatabase().delete(TABLE_CACHE, null, null);
        ContraUtils.log(TAG, "d", "Local database cleared");
    }

    /**
     * Clears the database only when its file exists, so a missing database is not created.
     */
    public void clearDBOnExists() {
        if (mContext.getDatabasePath(DATABASE_NAME).exists()) {
            clearDB();
        }
    }
}
