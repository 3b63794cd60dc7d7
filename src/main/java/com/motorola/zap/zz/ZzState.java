/*
 * Keeps the state of at most one Zap Zone (owner, id, name, pin, location, times and usage
 * counters) in a single-row SQLite table, and caches it in memory through a lazily created
 * singleton. Public setters change the cached ContentValues in place and then write the whole map
 * back through DbHelper.updateState. DbHelper.clearState deletes the row and resets that same map
 * to an inactive state. Every public method is synchronized on the singleton, so reads and writes
 * of the cache and the database are serialized. ZzInfo wraps either a copy of the cache or the
 * live cache and gives typed read access with defaults.
 */
package com.motorola.zap.zz;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.location.Location;
import android.text.TextUtils;
import android.util.Log;

import com.motorola.zap.AccountHelper;
import com.motorola.zap.App;
import com.motorola.zap.instrumentation.CheckinManager;
import com.motorola.zap.util.LogUtils;

public class ZzState {

    private static final boolean DBG = LogUtils.IS_DEBUGGABLE;
    private static final String TAG = "MOTGS-ZzState";

    /**
     * Stored in the STATE column. A missing or null STATE reads as STATE_INACTIVE everywhere in
     * this class.
     */
    private static int STATE_LEAVING  = -1;
    private static int STATE_INACTIVE = 0;
    private static int STATE_ACTIVE   = 1;

    /**
     * Each counter has a database column name, used only inside this class, and a short public
     * attribute key.
     */
    public static enum ZzStats {
        INVITES_SENT     ("invites_sent", "inv_out"),
        CURRENT_MEMBERS  ("current_members", "cur_mbr"),
        MAX_MEMBERS      ("max_members", "max_mbr"),
        AUTO_RECEIVED    ("auto_received", "auto_in"),
        MANUALLY_RECEIVED("manually_received", "man_in"),
        AUTO_SENT        ("auto_sent", "auto_out"),
        MANUALLY_SENT    ("manually_sent", "man_out"),
        RECEIVING_ERRORS ("receiving_errors", "err_in"),
        SENDING_ERRORS   ("sending_errors", "err_out");

        private final String column;
        private final String attribute;
        private ZzStats(String c, String a) { column=c; attribute=a; }
        private String column() { return column; }
        public String attribute() { return attribute; }
    }

    /**
     * The table is kept to one row: MARKER is UNIQUE and every write stores the same MARKER_VALUE,
     * so inserting a second row fails.
     */
    private static class DbHelper extends SQLiteOpenHelper {
        private static final String DATABASE_NAME    = "zapzone.db";
        private static final int DATABASE_VERSION    = 3;
        private static final String TABLE_NAME       = "state";
        private static final String ID               = "id";
        private static final String OWNER            = "owner";
        private static final String NAME             = "name";
        private static final String PIN              = "pin";
        private static final String STATE            = "state";
        private static final String MANUALLY_STOPPED = "manually_stopped";
        private static final String LATITUDE         = "latitude";
        private static final String LONGITUDE        = "longitude";
        private static final String THUMBNAIL        = "thumbnail";
        private static final String TIME_STARTED     = "time_started";
        private static final String TIME_STOPPED     = "time_stopped";
        private static final String TIME_INVITED     = "time_invited";
        private static final String MARKER           = "marker";
        private static final String MARKER_VALUE     = "zap zone";
        private static final String INDEX_NAME       = "stateIndex";

        /**
         * The stats column fragment ends with a comma, which is why it sits just before the final
         * MARKER column.
         */
        private static final String CREATE_TABLE = "CREATE TABLE " + TABLE_NAME + " (" +
                STATE + " INTEGER," +
                OWNER + " TEXT NOT NULL," +
                ID + " TEXT NOT NULL," +
                NAME + " TEXT," +
                PIN + " TEXT," +
                THUMBNAIL + " BLOB," +
                LATITUDE + " INTEGER," +
                LONGITUDE + " INTEGER," +
                TIME_STARTED + " INTEGER," +
                TIME_STOPPED + " INTEGER," +
                TIME_INVITED + " INTEGER," +
                MANUALLY_STOPPED + " INTEGER," +
                generateStatsColumns() +
                MARKER + " TEXT NOT NULL UNIQUE" +
                ")";

        private static final String CREATE_INDEX = "CREATE UNIQUE INDEX " + INDEX_NAME +
                " ON " + TABLE_NAME + "(" + OWNER + ", " + ID + ")";

        /**
         * Builds one column per counter, e.g. "invites_sent INTEGER DEFAULT 0," and so on for all
         * nine ZzStats values, so counters start at 0 in a new row.
         */
        private static String generateStatsColumns() {
            StringBuffer sb = new StringBuffer();
            for (ZzStats s : ZzStats.values()) sb.append(s.column() + " INTEGER DEFAULT 0,");
            return sb.toString();
        }

        private SQLiteDatabase mDatabase = null;
        private DbHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL(CREATE_TABLE);
            db.execSQL(CREATE_INDEX);
        }

        /**
         * Any version change drops the index and table and recreates them, so the stored zone
         * state and counters are lost rather than migrated.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            db.execSQL("DROP INDEX IF EXISTS " + INDEX_NAME);
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
            onCreate(db);
        }

        /**
         * Opens the writable database on first use and reuses the same handle for every later
         * query.
         */
        private synchronized SQLiteDatabase getDatabase() {
            if (mDatabase == null) mDatabase = getWritableDatabase();
            return mDatabase;
        }

        /**
         * Used when no row exists: only STATE is set, so owner, id and the other fields read as
         * null or their defaults.
         */
        private static ContentValues getDefaultState() {
            ContentValues stateValues = new ContentValues();
            stateValues.put(STATE, STATE_INACTIVE);
            return stateValues;
        }

        /**
         * Returns a new map filled from the single row, replacing each null column with its
         * default (0 for numbers, STATE_INACTIVE for state), or the default state when the table
         * is empty.
         */
        public synchronized ContentValues readState() {
            Cursor c = null;
            ContentValues stateValues;
            try {
                c = getDatabase().query(TABLE_NAME, null, null, null, null, null, null, null);
                // Two or more rows break the single-row rule, so all rows are deleted before the
                // exception is thrown; passing null leaves no caller map to reset.
                if (c.getCount() > 1) {
                    clearState(null); //something went wrong - remove all records
                    throw new IllegalStateException("More then one Zap Zone record found in db");
                }
                if (c.moveToFirst()) {
                    stateValues = new ContentValues();
                    stateValues.put(STATE, getInt(c, STATE, STATE_INACTIVE));
                    stateValues.put(OWNER, getString(c, OWNER));
                    stateValues.put(ID, getString(c, ID));
                    stateValues.put(NAME, getString(c, NAME));
                    stateValues.put(PIN, getString(c, PIN));
                    stateValues.put(THUMBNAIL, getString(c, THUMBNAIL));
                    stateValues.put(LATITUDE, getDouble(c, LATITUDE, 0.0d));
                    stateValues.put(LONGITUDE, getDouble(c, LONGITUDE, 0.0d));
                    stateValues.put(TIME_STARTED, getLong(c, TIME_STARTED, 0L));
                    stateValues.put(TIME_STOPPED, getLong(c, TIME_STOPPED, 0L));
                    stateValues.put(TIME_INVITED, getLong(c, TIME_INVITED, 0L));
                    stateValues.put(MANUALLY_STOPPED, getInt(c, MANUALLY_STOPPED, 0));
                    for (ZzStats s : ZzStats.values()) stateValues.put(s.column(), getInt(c, s.column(), 0));
                } else {
                    stateValues = getDefaultState();
                }
                if (DBG) {
                    if (c.getCount() > 0) {
                        String zzId = ZzState.getString(stateValues, ID);
                        Log.d(TAG, "Zap Zone record found in db - zzId: " + zzId);
                    } else {
                        Log.d(TAG, "Zap Zone record not found in db");
                    }
                }
            } finally {
                if (c != null) c.close();
            }
            return stateValues;
        }

        /**
         * Writes the caller's map as the row for its owner and id: it updates the matching row, or
         * inserts one when none matches.
         */
        private synchronized void updateState(ContentValues stateValues) {
            String owner = ZzState.getString(stateValues, OWNER);
            String id = ZzState.getString(stateValues, ID);
            // Owner and id form the unique index key and the WHERE clause, so both must be
            // non-empty; e.g. an empty id throws before the database is touched.
            if (!ZzState.isValidZz(owner, id)) {
                throw new IllegalArgumentException("Missing mandatory parameters");
            }
            SQLiteDatabase db = getDatabase();
            // Adds MARKER to the caller's map itself, so the cached values carry the marker key
            // after the first write.
            stateValues.put(MARKER, MARKER_VALUE);
            int count = db.update(TABLE_NAME, stateValues, OWNER + "=? AND " + ID + "=?",
                    new String[] {owner, id});
            String zzId = ZzState.getString(stateValues, ID);
            if (count == 1) {
                if (DBG) Log.d(TAG, "Zap Zone record updated in db - zzId: " + zzId);
            } else if (count > 1) {
                clearState(stateValues); //something went wrong - remove all records
                throw new IllegalStateException("More then one Zap Zone record found in db");
            } else if (db.insert(TABLE_NAME, null, stateValues) == -1) {
                clearState(stateValues); //something went wrong - remove all records
                throw new IllegalStateException("Couldn't insert Zap Zone record to db");
            } else {
                if (DBG) Log.d(TAG, "New Zap Zone record inserted to db - zzId: " + zzId);
            }
        }

        /**
         * Deletes every row, not just the one for the given zone.
         */
        private synchronized void clearState(ContentValues stateValues) {
            long count = getDatabase().delete(TABLE_NAME, null, null);
            if (DBG && count > 0 ) {
                String zzId = ZzState.getString(stateValues, ID);
                Log.d(TAG, "Zap Zone record deleted from db - zzId: " + zzId);
            }
            // Clears the map in place instead of replacing it, so a caller holding it as its cache
            // sees the inactive state right away.
            if (stateValues != null) {
                stateValues.clear();
                stateValues.put(STATE, STATE_INACTIVE);
            }
        }

        /**
         * A SQL NULL comes back as Java null, so callers can tell a missing value from an empty
         * one.
         */
        private static String getString(Cursor c, String column) {
            int columnIndex = c.getColumnIndex(column);
            return c.isNull(columnIndex) ? null : c.getString(columnIndex);
        }

        private static double getDouble(Cursor c, String column, double defaultValue) {
            int columnIndex = c.getColumnIndex(column);
            return !c.isNull(columnIndex) ? c.getDouble(columnIndex) : defaultValue;
        }

        private static long getLong(Cursor c, String column, long defaultValue) {
            int columnIndex = c.getColumnIndex(column);
            return !c.isNull(columnIndex) ? c.getLong(columnIndex) : defaultValue;
        }

        private static int getInt(Cursor c, String column, int defaultValue) {
            int columnIndex = c.getColumnIndex(column);
            return !c.isNull(columnIndex) ? c.getInt(columnIndex) : defaultValue;
        }
    }

    /**
     * True only when both values are non-null and non-empty; e.g. ("owner", "") is invalid.
     */
    public static boolean isValidZz(String zzOwner, String zzId) {
        return !TextUtils.isEmpty(zzOwner) && !TextUtils.isEmpty(zzId);
    }

    /**
     * Typed, read-only view over a state map. From getInfo it wraps a copy; from the counter
     * setters it wraps the live cache.
     */
    public static class ZzInfo {
        private ContentValues mStateValues = null;

        private ZzInfo(ContentValues stateValues) {
            mStateValues = stateValues;
        }

        public boolean isActive() {
            return getInt(mStateValues, DbHelper.STATE, STATE_INACTIVE) == STATE_ACTIVE;
        }

        public boolean isLeaving() {
            return getInt(mStateValues, DbHelper.STATE, STATE_INACTIVE) == STATE_LEAVING;
        }

        public boolean isStoppedByUser() {
            return getInt(mStateValues, DbHelper.MANUALLY_STOPPED, 0) > 0;
        }

        /**
         * A zone with no owner is never owned by the user, so no comparison is made with a null
         * owner.
         */
        public boolean isUserOwner() {
            String owner = getOwner();
            return owner != null ? owner.equals(AccountHelper.getAccount()) : false;
        }

        /**
         * Empty arguments never match, even when the stored owner or id is also empty or missing.
         */
        public boolean isSameZone(String zzOwner, String zzId) {
            return !TextUtils.isEmpty(zzOwner) && TextUtils.equals(getOwner(), zzOwner) &&
                   !TextUtils.isEmpty(zzId) && TextUtils.equals(getId(), zzId);
        }

        public String getOwner() {
            return getString(mStateValues, DbHelper.OWNER);
        }

        public String getId() {
            return getString(mStateValues, DbHelper.ID);
        }

        public String getName() {
            return getString(mStateValues, DbHelper.NAME);
        }

        public String getPin() {
            return getString(mStateValues, DbHelper.PIN);
        }

        /**
         * The snapshot built by getInfo has no thumbnail, so this reads the current value from the
         * singleton's cache, which may have changed since the snapshot was taken.
         */
        public String getThumbnail() {
            return ZzState.getInstance().getThumbnail();
        }

        public double getLatitude() {
            return getDouble(mStateValues, DbHelper.LATITUDE, 0.0d);
        }

        public double getLongitude() {
            return getDouble(mStateValues, DbHelper.LONGITUDE, 0.0d);
        }

        public long getStartedTime() {
            return getLong(mStateValues, DbHelper.TIME_STARTED, 0L);
        }

        public long getStoppedTime() {
            return getLong(mStateValues, DbHelper.TIME_STOPPED, 0L);
        }

        public long getLastInviteSentTime() {
            return getLong(mStateValues, DbHelper.TIME_INVITED, 0L);
        }

        public int getStatsCount(ZzStats type) {
            return getInt(mStateValues, type.column(), 0);
        }
    }

    /**
     * Created on first call to getInstance with the application context from App.
     */
    private static ZzState sInstance = null;
    public static synchronized ZzState getInstance() {
        if (sInstance == null) sInstance = new ZzState();
        return sInstance;
    }

    private DbHelper mDbHelper = null;
    /**
     * Null until first access; after that it holds the single row's values and is changed in place
     * by the setters.
     */
    private ContentValues mCachedStateValues = null;

    private ZzState() {
        mDbHelper = new DbHelper(App.getContext());
    }

    /**
     * When a zone was active or leaving, sets the stop time and logs the event while the values
     * are still present, then deletes the row. The cache is left as just STATE_INACTIVE.
     */
    public synchronized void setInactive() {
        checkStateCached(true);
        if (!isInactive()) {
            mCachedStateValues.put(DbHelper.STATE, STATE_INACTIVE);
            mCachedStateValues.put(DbHelper.TIME_STOPPED, System.currentTimeMillis());
            CheckinManager.getInstance().logZzEvent(getInfo());
        }
        // Runs even when already inactive, so any stored row is removed in every case.
        mDbHelper.clearState(mCachedStateValues);
    }

    /**
     * Owner and id are checked before the cache is touched, so invalid input leaves the current
     * zone unchanged.
     */
    public synchronized void setActive(String zzOwner, String zzId, String zzName, String zzPin,
            String zzThumbnail, Location location) {
        if (!isValidZz(zzOwner, zzId)) {
            throw new IllegalArgumentException("Missing mandatory parameters");
        }
        checkStateCached(true);
        // Clearing first removes the old row, so the write below inserts a fresh row instead of
        // failing on the unique marker.
        if (!isInactive()) setInactive(); // close current zz before starting new one
        // A new map drops the old zone's counters and flags, so stats start at zero and
        // MANUALLY_STOPPED is unset for the new zone.
        mCachedStateValues = new ContentValues();
        mCachedStateValues.put(DbHelper.STATE, STATE_ACTIVE);
        mCachedStateValues.put(DbHelper.OWNER, zzOwner);
        mCachedStateValues.put(DbHelper.ID, zzId);
        mCachedStateValues.put(DbHelper.NAME, zzName);
        mCachedStateValues.put(DbHelper.PIN, zzPin);
        mCachedStateValues.put(DbHelper.THUMBNAIL, zzThumbnail);
        // A null location stores 0.0 for both coordinates.
        mCachedStateValues.put(DbHelper.LATITUDE, location != null ? location.getLatitude() : 0.0d);
        mCachedStateValues.put(DbHelper.LONGITUDE, location != null ? location.getLongitude() : 0.0d);
        mCachedStateValues.put(DbHelper.TIME_STARTED, System.currentTimeMillis());
        mDbHelper.updateState(mCachedStateValues);
    }

    /**
     * Marks the given zone as leaving and manually stopped. If it is not the cached zone, the
     * current zone is closed first and a minimal record holding only owner and id is started.
     */
    public synchronized void setLeaving(String zzOwner, String zzId) {
        if (!isValidZz(zzOwner, zzId)) {
            throw new IllegalArgumentException("Missing mandatory parameters");
        }
        checkStateCached(true);
        // Same zone: name, pin, counters and times are kept, e.g. active zone ("a","1") becomes
        // leaving with its stats intact. A different zone gets a new map with only owner and id.
        if (!TextUtils.equals(getOwner(), zzOwner) || !TextUtils.equals(getId(), zzId)) {
            if (!isInactive()) setInactive(); // close current zz before starting new one
            mCachedStateValues = new ContentValues();
            mCachedStateValues.put(DbHelper.OWNER, zzOwner);
            mCachedStateValues.put(DbHelper.ID, zzId);
        }
        mCachedStateValues.put(DbHelper.STATE, STATE_LEAVING);
        mCachedStateValues.put(DbHelper.MANUALLY_STOPPED, 1);
        mDbHelper.updateState(mCachedStateValues);
    }

    /**
     * Counts one invite for each new positive timestamp while active. Repeating the same
     * timestamp, e.g. 1000 twice, adds only one invite.
     */
    public synchronized void setLastInviteSentTime(long aTime) {
        // The ZzInfo wraps the live cache, so the counter is read before the puts below change the
        // same map.
        ZzInfo zzInfo = new ZzInfo(getCachedState());
        if (zzInfo.isActive() && aTime > 0 && zzInfo.getLastInviteSentTime() != aTime) {
            int invitesSent = zzInfo.getStatsCount(ZzStats.INVITES_SENT) + 1;
            mCachedStateValues.put(ZzStats.INVITES_SENT.column(), invitesSent);
            mCachedStateValues.put(DbHelper.TIME_INVITED, aTime);
            mDbHelper.updateState(mCachedStateValues);
        }
    }

    /**
     * Records the member count for the matching active zone and raises the maximum when needed.
     * E.g. current 3, max 5: cnt 6 sets both to 6; cnt 4 sets current to 4 and leaves max at 5.
     */
    public synchronized void setCurrentMembersCount(int cnt, String zzOwner, String zzId) {
        ZzInfo zzInfo = new ZzInfo(getCachedState());
        if (zzInfo.isActive() && zzInfo.isSameZone(zzOwner, zzId) &&
                cnt > 0 && zzInfo.getStatsCount(ZzStats.CURRENT_MEMBERS) != cnt) {
            mCachedStateValues.put(ZzStats.CURRENT_MEMBERS.column(), cnt);
            if (cnt > zzInfo.getStatsCount(ZzStats.MAX_MEMBERS)) {
                mCachedStateValues.put(ZzStats.MAX_MEMBERS.column(), cnt);
            }
            mDbHelper.updateState(mCachedStateValues);
        }
    }

    /**
     * Adds cnt to a counter of the matching active zone, e.g. AUTO_RECEIVED 2 plus cnt 3 stores 5.
     * Non-positive cnt, another zone, or a zone that is not active changes nothing.
     */
    public synchronized void incrementStatsCount(ZzStats type, int cnt, String zzOwner, String zzId) {
        ZzInfo zzInfo = new ZzInfo(getCachedState());
        if (zzInfo.isActive() && zzInfo.isSameZone(zzOwner, zzId) && cnt > 0) {
            int total = zzInfo.getStatsCount(type) + cnt;
            mCachedStateValues.put(type.column(), total);
            mDbHelper.updateState(mCachedStateValues);
        }
    }

    /**
     * Returns a copy, so later setter calls do not change values already handed out, except the
     * thumbnail, which ZzInfo reads live.
     */
    public synchronized ZzInfo getInfo() {
        return new ZzInfo(getCachedStateSnapshot());
    }

    public synchronized boolean isActive() {
        return getInt(getCachedState(), DbHelper.STATE, STATE_INACTIVE) == STATE_ACTIVE;
    }

    public synchronized boolean isLeaving() {
        return getInt(getCachedState(), DbHelper.STATE, STATE_INACTIVE) == STATE_LEAVING;
    }

    private synchronized boolean isInactive() {
        return getInt(getCachedState(), DbHelper.STATE, STATE_INACTIVE) == STATE_INACTIVE;
    }

    private synchronized String getOwner() {
        return getString(getCachedState(), DbHelper.OWNER);
    }

    private synchronized String getId() {
        return getString(getCachedState(), DbHelper.ID);
    }

    private synchronized String getThumbnail() {
        return getString(getCachedState(), DbHelper.THUMBNAIL);
    }

    /**
     * Loads the state from the database on first use; later calls return the same in-memory map
     * without querying.
     */
    private synchronized ContentValues getCachedState() {
        checkStateCached(true);
        return mCachedStateValues;
    }

    /**
     * The thumbnail is taken out only for the copy and put back right after, so the cache still
     * holds it when this returns.
     */
    private synchronized ContentValues getCachedStateSnapshot() {
        ContentValues stateValues = getCachedState();
        ContentValues snapshot;
        if (stateValues.containsKey(DbHelper.THUMBNAIL)) {
            // avoid copy binary thumbnail data
            String thumbnail = getString(stateValues, DbHelper.THUMBNAIL);
            stateValues.remove(DbHelper.THUMBNAIL);
            snapshot = new ContentValues(stateValues);
            stateValues.put(DbHelper.THUMBNAIL, thumbnail);
        } else {
            snapshot = new ContentValues(stateValues);
        }
        return snapshot;
    }

    /**
     * With reportError true, a null result from readState throws; the return value tells callers
     * without that flag whether a state is cached.
     */
    private synchronized boolean checkStateCached(boolean reportError) {
        if (mCachedStateValues == null) {
            mCachedStateValues = mDbHelper.readState();
        }
        if (reportError && mCachedStateValues == null) {
            throw new IllegalStateException("Couldn't get Zap Zone state");
        }
        return mCachedStateValues != null;
    }

    /**
     * ContentValues returns null for a missing key or a value it cannot convert; the default
     * stands in for both, e.g. a missing STATE gives STATE_INACTIVE.
     */
    private static int getInt(ContentValues values, String key, int defaultValue) {
        Integer ret = values != null ? values.getAsInteger(key) : null;
        return ret != null ? ret : defaultValue;
    }

    private static long getLong(ContentValues values, String key, long defaultValue) {
        Long ret = values != null ? values.getAsLong(key) : null;
        return ret != null ? ret : defaultValue;
    }

    private static double getDouble(ContentValues values, String key, double defaultValue) {
        Double ret = values != null ? values.getAsDouble(key) : null;
        return ret != null ? ret : defaultValue;
    }

    /**
     * A null map or a missing key yields null rather than an exception.
     */
    private static String getString(ContentValues values, String key) {
        return values != null ? values.getAsString(key) : null;
    }
}
