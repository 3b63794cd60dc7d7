/*
 * Records each send and receive as a history row keyed by the transaction uid, plus one row per
 * Zap Zone session, and answers the queries other code makes about them. A transfer row is written
 * by addUpload or addDownload with rcv_transfer_in_progress=1 and a null completion status. It is
 * then closed by setUploadComplete, setDownloadComplete or cancelShare, which clear the flag and
 * store 0, 1 or 2. Session rows are never reached by the uid-based writes, because updateByUid
 * excludes rcv_action 'Z'. Apart from onCreate and onUpgrade, which get their database as a
 * parameter, every method reaches the database through DbOpenHelper, so instances hold no state.
 */
package com.motorola.zap.provider;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.util.Log;

import com.motorola.zap.BlastTransaction;
import com.motorola.zap.util.LogUtils;
import com.motorola.zap.util.MediaUtils;

/**
 * History of shares, receives and Zap Zone sessions, kept in the "history" table of
 * DbOpenHelper's database and read through {@link TCH}. Stateless: create one per use.
 *
 * rcv_action: "S" send, "R" receive, "Z" Zap Zone session.
 * rcv_transfer_complete_status: 0 done, 1 error, 2 cancelled.
 */
public class HistoryHandler {

    private static final String TAG = LogUtils.PREFIX + "HistoryHandler";
    private static final boolean DBG = LogUtils.IS_DEBUGGABLE;

    private static final String TABLE = "history";

    /** Zone transfer already reported to the server in an exclude list */
    private static final String ZZ_ACKED = "rcv_zz_acked";

    /** How long a completed receive keeps the same share from being downloaded again */
    private static final long RECENT_RECORD_TIME = 24 * 60 * 60000L;

    /**
     * Where-clause fragments that the queries below combine with AND; IN_ZZ takes the zone owner
     * and the zone id as its two arguments, in that order.
     */
    private static final String NOT_ZZ_SESSION = "rcv_action!='Z'";
    private static final String TRANSFER = "rcv_action IN ('S','R')";
    private static final String IN_ZZ = "rcv_zz_owner=? AND rcv_zz_id=?";
    private static final String COMPLETED = "rcv_transfer_in_progress=0 AND rcv_transfer_complete_status=0";

    /**
     * Fetched on every call rather than kept in a field, so each method goes through
     * DbOpenHelper.getInstance().
     */
    private static SQLiteDatabase getDb() {
        return DbOpenHelper.getInstance().getDb();
    }

    /** Transfers left in progress by a process that died can't go on: mark them failed. */
    public void init() {
        ContentValues values = new ContentValues();
        values.put("rcv_transfer_in_progress", 0);
        values.put("rcv_transfer_complete_status", 1);
        // Must run before any new transfer is added in this process, or that transfer's
        // in-progress row would be marked failed too; zone session rows are excluded from the
        // update.
        int n = getDb().update(TABLE, values, "rcv_transfer_in_progress=1 AND " + NOT_ZZ_SESSION, null);
        if (DBG && n > 0) Log.d(TAG, "Interrupted transfers: " + n);
    }

    public void onCreate(SQLiteDatabase db, int version) {
        // The flag columns default to 0, but rcv_transfer_complete_status has no default, so it
        // stays null while a transfer runs; getUnackedZzTransfers relies on this through IFNULL.
        db.execSQL("CREATE TABLE " + TABLE + " ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "rcv_file_path TEXT,"
                + "rcv_shareid TEXT,"
                + "rcv_from TEXT,"
                + "rcv_account TEXT,"
                + "rcv_timestamp INTEGER,"
                + "rcv_latitude REAL,"
                + "rcv_longitude REAL,"
                + "rcv_city TEXT,"
                + "rcv_state TEXT,"
                + "rcv_country TEXT,"
                + "rcv_thumbnail TEXT,"
                + "rcv_abuse_reported INTEGER DEFAULT 0,"
                + "rcv_zz_name TEXT,"
                + "rcv_action TEXT,"
                + "rcv_zz_owner TEXT,"
                + "rcv_zz_id TEXT,"
                + "rcv_pin_locked INTEGER DEFAULT 0,"
                + "rcv_pin TEXT,"
                + "rcv_uid INTEGER,"
                + "rcv_media_type INTEGER DEFAULT 0,"
                + "rcv_zz_active INTEGER DEFAULT 0,"
                + "rcv_deleted INTEGER DEFAULT 0,"
                + "rcv_transfer_in_progress INTEGER DEFAULT 0,"
                + "rcv_reshare_id INTEGER,"
                + "rcv_expiration_timestamp INTEGER,"
                + "rcv_transfer_complete_status INTEGER,"
                + "rcv_is_left_zz INTEGER DEFAULT 0,"
                + ZZ_ACKED + " INTEGER DEFAULT 0)");
        // The uid index serves updateByUid, and the (rcv_from, rcv_shareid) index serves
        // setAckedZzTransfers, cancelShare and hasRecentCompletedRecord.
        db.execSQL("CREATE INDEX history_uid ON " + TABLE + " (rcv_uid)");
        db.execSQL("CREATE INDEX history_share ON " + TABLE + " (rcv_from, rcv_shareid)");
    }

    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        if (DBG) Log.d(TAG, "Upgrading history from " + oldVersion + " to " + newVersion);
        // Any version change drops the table rather than migrating it, so every card and zone
        // session is lost on upgrade.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE);
        onCreate(db, newVersion);
    }

    /** Adds the send card; adding the same transaction again updates it. */
    public void addUpload(BlastTransaction t) {
        ContentValues values = getTransferValues(t, "S");
        // The sender falls back to the user's account when the transaction has no from;
        // setFromShareId can later replace it together with the share id.
        values.put("rcv_from", t.from != null ? t.from : t.userAccount);
        values.put("rcv_file_path", t.mediaPath);
        put(t.uid, values);
    }

    public void setFromShareId(long uid, String from, String shareId) {
        ContentValues values = new ContentValues();
        values.put("rcv_from", from);
        values.put("rcv_shareid", shareId);
        updateByUid(uid, values);
    }

    public void setUploadComplete(BlastTransaction t, int status) {
        ContentValues values = getCompleteValues(status);
        // The expiration is stored only for a successful upload with a positive expiry time; in
        // every other case the column keeps whatever it held.
        if (status == 0 && t.mediaExpireTime > 0) {
            values.put("rcv_expiration_timestamp", t.mediaExpireTime);
        }
        updateByUid(t.uid, values);
    }

    /** A share of the user with no upload running here is marked cancelled. */
    public void cancelShare(String account, String shareId) {
        // Matches by account and share id rather than by uid, clearing the in-progress flag and
        // setting status 2; receives and other accounts' shares are left unchanged.
        getDb().update(TABLE, getCompleteValues(2),
                "rcv_action='S' AND rcv_from=? AND rcv_shareid=?", new String[] {account, shareId});
    }

    /** Adds the receive card; its file path stays null until the download completes. */
    public void addDownload(BlastTransaction t, String thumbnailBase64) {
        ContentValues values = getTransferValues(t, "R");
        values.put("rcv_from", t.from);
        values.put("rcv_shareid", t.shareId);
        values.put("rcv_thumbnail", thumbnailBase64);
        // Written as an explicit null so that, when put updates an existing row, any earlier path
        // is cleared and getAllFiles skips the card until setDownloadComplete stores one.
        values.putNull("rcv_file_path");
        put(t.uid, values);
    }

    public void setDownloadComplete(BlastTransaction t, int status) {
        ContentValues values = getCompleteValues(status);
        // Only a successful download (status 0) gets its path, so failed or cancelled receives
        // never appear in getAllFiles or match deleteMedia.
        if (status == 0) values.put("rcv_file_path", t.mediaPath);
        updateByUid(t.uid, values);
    }

    public boolean hasTransfersInProgress() {
        return DatabaseUtils.queryNumEntries(getDb(), TABLE,
                "rcv_transfer_in_progress=1 AND " + NOT_ZZ_SESSION) > 0;
    }

    /** Sends and receives completed since the given time (ms). Never null. */
    public Cursor getCompletedTransfers(long since) {
        // COMPLETED requires no running transfer and status 0, so failed, cancelled and running
        // transfers are left out; since is compared inclusively against rcv_timestamp, the trigger
        // time.
        return getDb().query(TABLE, null, TRANSFER + " AND " + COMPLETED + " AND rcv_timestamp>=?",
                new String[] {Long.toString(since)}, null, null, null);
    }

    /** Transfers of the zone, running or done, not yet reported to the server. Never null. */
    public Cursor getUnackedZzTransfers(String zzOwner, String zzId) {
        // Running transfers (null status) and finished ones (status 0 or 2) are included, and only
        // failures (1) are left out; rows without a share id are skipped because
        // setAckedZzTransfers matches on sender and share id.
        return getDb().query(TABLE, null, TRANSFER + " AND " + IN_ZZ + " AND " + ZZ_ACKED + "=0"
                + " AND rcv_shareid IS NOT NULL AND IFNULL(rcv_transfer_complete_status,0)!=1",
                new String[] {zzOwner, zzId}, null, null, null);
    }

    public void setAckedZzTransfers(String from, String shareId) {
        ContentValues values = new ContentValues();
        values.put(ZZ_ACKED, 1);
        // Marks every row with this sender and share id, whatever its action or zone, so a send
        // and a receive of the same share are both acknowledged.
        getDb().update(TABLE, values, "rcv_from=? AND rcv_shareid=?", new String[] {from, shareId});
    }

    public boolean hasRecentCompletedRecord(String from, String shareId, String action) {
        // RECENT_RECORD_TIME is 24 * 60 * 60000 = 86,400,000 ms, so a call at time T counts only
        // completed rows whose rcv_timestamp is at or after T minus one day.
        long since = System.currentTimeMillis() - RECENT_RECORD_TIME;
        return DatabaseUtils.queryNumEntries(getDb(), TABLE,
                "rcv_from=? AND rcv_shareid=? AND rcv_action=? AND " + COMPLETED + " AND rcv_timestamp>=?",
                new String[] {from, shareId, action, Long.toString(since)}) > 0;
    }

    /** The card of a deleted file is hidden; its row still tells the share was received. */
    public void deleteMedia(String filePath) {
        ContentValues values = new ContentValues();
        values.put("rcv_deleted", 1);
        getDb().update(TABLE, values, "rcv_file_path=?", new String[] {filePath});
    }

    public void setAbuseReported(Context context, String filePath, boolean reported) {
        ContentValues values = new ContentValues();
        values.put("rcv_abuse_reported", reported ? 1 : 0);
        // Matched by file path, so only rows with a stored path can be flagged, and every row
        // sharing that path gets the same flag.
        getDb().update(TABLE, values, "rcv_file_path=?", new String[] {filePath});
    }

    /** Files of the zone still on the device. Never null. */
    public Cursor getAllFiles(String zzOwner, String zzId) {
        // Ordered oldest first by rcv_timestamp, the opposite of getTimeline.
        return getDb().query(TABLE, null, TRANSFER + " AND " + IN_ZZ
                + " AND rcv_file_path IS NOT NULL AND rcv_deleted=0",
                new String[] {zzOwner, zzId}, null, null, "rcv_timestamp");
    }

    /** The zone's session row. Never null. */
    public Cursor getZzCursor(String zzOwner, String zzId) {
        return getDb().query(TABLE, null, "rcv_action='Z' AND " + IN_ZZ,
                new String[] {zzOwner, zzId}, null, null, null);
    }

    /** Adds or updates the session row of the zone the user is in; no other zone stays active. */
    public void insertActiveZzSession(String zzOwner, String zzId, String name, String thumbnail,
            String pin) {
        ContentValues values = new ContentValues();
        values.put("rcv_zz_name", name);
        values.put("rcv_thumbnail", thumbnail);
        values.put("rcv_pin", pin);
        // An empty or null PIN leaves the card unlocked; any other PIN locks it.
        values.put("rcv_pin_locked", TextUtils.isEmpty(pin) ? 0 : 1);
        values.put("rcv_zz_active", 1);
        values.put("rcv_is_left_zz", 0);

        SQLiteDatabase db = getDb();
        db.beginTransaction();
        try {
            // Clearing every session's active flag inside the same database transaction, before
            // this zone's row is set active, keeps at most one zone active.
            setZzInactive();
            String[] args = new String[] {zzOwner, zzId};
            // The insert happens only when no session row matched, so re-entering a zone keeps a
            // single row, and it keeps its first rcv_timestamp because only the insert sets one.
            if (db.update(TABLE, values, "rcv_action='Z' AND " + IN_ZZ, args) == 0) {
                values.put("rcv_action", "Z");
                values.put("rcv_zz_owner", zzOwner);
                values.put("rcv_zz_id", zzId);
                values.put("rcv_timestamp", System.currentTimeMillis());
                db.insert(TABLE, null, values);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    public void setZzInactive() {
        ContentValues values = new ContentValues();
        values.put("rcv_zz_active", 0);
        // Called on its own this update runs in no transaction; insertActiveZzSession calls it
        // inside its own.
        getDb().update(TABLE, values, "rcv_action='Z'", null);
    }

    public void setLeftZz(String zzOwner, String zzId, boolean left) {
        ContentValues values = new ContentValues();
        values.put("rcv_is_left_zz", left ? 1 : 0);
        getDb().update(TABLE, values, "rcv_action='Z' AND " + IN_ZZ, new String[] {zzOwner, zzId});
    }

    /** Every card not deleted, zone sessions included, newest first. Never null. */
    public Cursor getTimeline() {
        // The _id tie-break gives rows with equal timestamps a fixed order, with the latest insert
        // first.
        return getDb().query(TABLE, null, "rcv_deleted=0", null, null, null,
                "rcv_timestamp DESC, _id DESC");
    }

    private static ContentValues getTransferValues(BlastTransaction t, String action) {
        ContentValues values = new ContentValues();
        values.put("rcv_action", action);
        values.put("rcv_uid", t.uid);
        values.put("rcv_account", t.userAccount);
        values.put("rcv_timestamp", t.triggeredTime);
        values.put("rcv_latitude", t.locLatitude);
        values.put("rcv_longitude", t.locLongitude);
        values.put("rcv_city", t.city);
        values.put("rcv_state", t.state);
        values.put("rcv_country", t.country);
        values.put("rcv_pin", t.pin);
        values.put("rcv_pin_locked", TextUtils.isEmpty(t.pin) ? 0 : 1);
        // Stores 1 when MediaUtils.isVideo accepts the MIME type, otherwise 0.
        values.put("rcv_media_type", MediaUtils.isVideo(t.mediaMimeType) ? 1 : 0);
        values.put("rcv_transfer_in_progress", 1);
        // Resetting the status to null makes a transaction added again count as running for init,
        // hasTransfersInProgress and getUnackedZzTransfers.
        values.putNull("rcv_transfer_complete_status");
        // Zone columns are written only for zone transfers; for other transfers they stay null on
        // insert and keep their old values on update.
        if (t.isInZone) {
            values.put("rcv_zz_owner", t.zzOwner);
            values.put("rcv_zz_id", t.zzId);
            values.put("rcv_zz_name", t.zzName);
        }
        return values;
    }

    private static ContentValues getCompleteValues(int status) {
        ContentValues values = new ContentValues();
        values.put("rcv_transfer_in_progress", 0);
        values.put("rcv_transfer_complete_status", status);
        return values;
    }

    /**
     * The update and the conditional insert run in one database transaction, so a new row is
     * inserted only when no transfer row has this uid.
     */
    private static void put(long uid, ContentValues values) {
        SQLiteDatabase db = getDb();
        db.beginTransaction();
        try {
            if (updateByUid(uid, values) == 0) {
                db.insert(TABLE, null, values);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    private static int updateByUid(long uid, ContentValues values) {
        // Session rows are excluded because insertActiveZzSession never sets rcv_uid on them; the
        // uid is passed as a decimal string argument.
        return getDb().update(TABLE, values, "rcv_uid=? AND " + NOT_ZZ_SESSION,
                new String[] {Long.toString(uid)});
    }
}
