/*
 * Lazily creates one process-wide SQLite helper for motozap.db and caches the writable database
 * once it has been opened. Schema creation and upgrades are handed to a HistoryHandler, and that
 * handler's init runs once, right after the first open.
 */
package com.motorola.zap.provider;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.motorola.zap.App;

public class DbOpenHelper extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "motozap.db";

    /**
     * When this value is raised, SQLiteOpenHelper calls onUpgrade on the next open with the stored
     * version and this one.
     */
    private static final int DATABASE_VERSION = 16;
    private static DbOpenHelper sInstance = null;

    private SQLiteDatabase mDb = null;
    private final HistoryHandler mHistoryHandler = new HistoryHandler();

    public static synchronized DbOpenHelper getInstance() {
        if (sInstance == null) {
            sInstance = new DbOpenHelper(App.getContext());
        }
        return sInstance;
    }

    private DbOpenHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * Get the SQLiteDatabase if already opened, otherwise open a new one.
     *
     * @return SQLiteDatabase
     */
    public synchronized SQLiteDatabase getDb() {
        // getWritableDatabase runs onCreate or onUpgrade first when they are needed, so init sees
        // the finished schema; later calls return the cached handle.
        if (mDb == null) {
            mDb = getWritableDatabase();
            init();
        }
        return mDb;
    }

    private void init() {
        mHistoryHandler.init();
    }


    @Override
    public void onCreate(SQLiteDatabase db) {
        mHistoryHandler.onCreate(db, DATABASE_VERSION);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        mHistoryHandler.onUpgrade(db, oldVersion, newVersion);
    }
}
