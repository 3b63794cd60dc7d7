/*
 * Static readers that pull typed values for the current row out of a Cursor by column name. Most
 * getters look up the column index and pass it to a private helper that turns SQL NULL into null
 * or a chosen default. The boolean reads and getId read the integer without any null check.
 * Derived predicates combine these reads: the action code tells kinds of rows apart, the zz owner
 * and id decide sharing, and the transfer flag together with the file path splits uploads from
 * downloads. The cursor must already be positioned on a row.
 */
package com.motorola.zap.provider;

import android.database.Cursor;
import android.text.TextUtils;

import com.motorola.zap.AccountHelper;

@SuppressWarnings("UnusedDeclaration")
public class TCH {

    /**
     * Reads "_id" directly through Cursor.getInt, with no NULL default.
     */
    public static int getId(Cursor c) {
        int index = c.getColumnIndex("_id");
        return c.getInt(index);
    }

    public static String getFilePath(Cursor c) {
        int index = c.getColumnIndex("rcv_file_path");
        return getString(c, index);
    }

    public static String getShareId(Cursor c) {
        int index = c.getColumnIndex("rcv_shareid");
        return getString(c, index);
    }

    public static String getFrom(Cursor c) {
        int index = c.getColumnIndex("rcv_from");
        return getString(c, index);
    }

    public static String getAccount(Cursor c) {
        int index = c.getColumnIndex("rcv_account");
        return getString(c, index);
    }

    /**
     * A NULL timestamp yields 0.
     */
    public static long getTimestamp(Cursor c) {
        int index = c.getColumnIndex("rcv_timestamp");
        return getLong(c, index, 0);
    }

    /**
     * A NULL coordinate yields 0.0, the same value as a stored zero; the longitude reader below
     * behaves the same way.
     */
    public static double getLatitue(Cursor c) {
        int index = c.getColumnIndex("rcv_latitude");
        return getDouble(c, index, 0.0);
    }

    public static double getLongitude(Cursor c) {
        int index = c.getColumnIndex("rcv_longitude");
        return getDouble(c, index, 0.0);
    }

    public static String getCity(Cursor c) {
        int index = c.getColumnIndex("rcv_city");
        return getString(c, index);
    }

    public static String getState(Cursor c) {
        int index = c.getColumnIndex("rcv_state");
        return getString(c, index);
    }

    public static String getCountry(Cursor c) {
        int index = c.getColumnIndex("rcv_country");
        return getString(c, index);
    }

    public static String getThumbnail(Cursor c) {
        int index = c.getColumnIndex("rcv_thumbnail");
        return getString(c, index);
    }

    public static boolean getAbuseReported(Cursor c) {
        int index = c.getColumnIndex("rcv_abuse_reported");
        return getBoolean(c, index);
    }

    /**
     * Both owner and id must be non-empty, and TextUtils.isEmpty treats null and "" alike. For
     * example, owner "a" with a NULL id gives false.
     */
    public static boolean isSharedInZz(Cursor c) {
        String zzOwner = getZzOwner(c);
        String zzId = getZzId(c);
        return !(TextUtils.isEmpty(zzOwner) || TextUtils.isEmpty(zzId));
    }

    public static String getZzName(Cursor c) {
        int index = c.getColumnIndex("rcv_zz_name");
        return getString(c, index);
    }

    public static String getAction(Cursor c) {
        int index = c.getColumnIndex("rcv_action");
        return getString(c, index);
    }

    public static String getZzOwner(Cursor c) {
        int index = c.getColumnIndex("rcv_zz_owner");
        return getString(c, index);
    }

    public static String getZzId(Cursor c) {
        int index = c.getColumnIndex("rcv_zz_id");
        return getString(c, index);
    }

    public static boolean isPinLocked(Cursor c) {
        int index = c.getColumnIndex("rcv_pin_locked");
        return getBoolean(c, index);
    }

    public static String getPin(Cursor c) {
        int index = c.getColumnIndex("rcv_pin");
        return getString(c, index);
    }

    /**
     * A NULL uid yields -1.
     */
    public static int getUid(Cursor c) {
        int index = c.getColumnIndex("rcv_uid");
        return getInt(c, index, -1);
    }

    /**
     * The action predicates compare exact, case-sensitive literals through equals on the literal,
     * so a NULL action gives false for every one of them.
     */
    public static boolean isSendCard(Cursor c) {
        String action = getAction(c);
        return ("S".equals(action));
    }

    public static boolean isZzInvite(Cursor c) {
        String action = getAction(c);
        return ("ZI".equals(action));
    }

    public static int getMediaType(Cursor c) {
        int index = c.getColumnIndex("rcv_media_type");
        return getInt(c, index, 0);
    }

    public static boolean isZzSession(Cursor c) {
        String action = getAction(c);
        return ("Z".equals(action));
    }

    /**
     * The active flag is read only for "Z" rows. Any other action returns false even when
     * rcv_zz_active is set.
     */
    public static boolean isActiveZz(Cursor c) {
        boolean isZz = isZzSession(c);
        if (!isZz) {
            return false;
        }
        int index = c.getColumnIndex("rcv_zz_active");
        return getBoolean(c, index);
    }

    public static boolean isDeleted(Cursor c) {
        int index = c.getColumnIndex("rcv_deleted");
        return getBoolean(c, index);
    }

    public static boolean isTransferInProgress(Cursor c) {
        int index = c.getColumnIndex("rcv_transfer_in_progress");
        return getBoolean(c, index);
    }

    /**
     * This is true only for a "Z" row where the account from AccountHelper is non-null and exactly
     * equals rcv_zz_owner.
     */
    public static boolean isUserZzOwner(Cursor c) {
        boolean owner = false;
        if (isZzSession(c)) {
            String account = AccountHelper.getAccount();
            if (account != null) {
                String zzOwner = TCH.getZzOwner(c);
                owner = account.equals(zzOwner);
            }
        }
        return owner;
    }

    /**
     * Both this check and the download check need a non-"Z" row with the transfer flag set. A
     * stored file path marks an upload and a NULL path marks a download, so at most one of the two
     * is true.
     */
    public static boolean isUploadInProgress(Cursor c) {
        return !isZzSession(c) && isTransferInProgress(c) && getFilePath(c) != null;
    }

    public static boolean isDownloadInProgress(Cursor c) {
        return !isZzSession(c) && isTransferInProgress(c) && getFilePath(c) == null;
    }

    /**
     * A NULL reshare id yields -1, the value getEffectiveUid treats as absent.
     */
    public static long getReshareUid(Cursor c) {
        int index = c.getColumnIndex("rcv_reshare_id");
        return getLong(c, index, -1);
    }

    public static long getMediaExpirationTimestamp(Cursor c) {
        int index = c.getColumnIndex("rcv_expiration_timestamp");
        return getLong(c, index, -1);
    }

    public static int getTransferCompleteStatus(Cursor c) {
        int index = c.getColumnIndex("rcv_transfer_complete_status");
        return getInt(c, index, -1);
    }

    public static boolean isDemoCard(Cursor c) {
        return "DC".equals(getAction(c));
    }

    public static boolean isLeftZz(Cursor c) {
        int index = c.getColumnIndex("rcv_is_left_zz");
        return getBoolean(c, index);
    }

    /**
     * The reshare id is used unless it is -1, which covers both a NULL and a stored -1; otherwise
     * the int uid is widened to long. For example, reshare NULL and uid 7 give 7, while reshare 12
     * gives 12.
     */
    public static long getEffectiveUid(Cursor c) {
        return getReshareUid(c) != -1 ? getReshareUid(c) : getUid(c);
    }

    /**
     * The isNull check comes before the typed read, so a NULL column returns null or the caller's
     * default.
     */
    private static String getString(Cursor c, int index) {
        return c.isNull(index) ? null : c.getString(index);
    }

    private static int getInt(Cursor c, int index, int defValue) {
        return c.isNull(index) ? defValue : c.getInt(index);
    }

    private static long getLong(Cursor c, int index, long defValue) {
        return c.isNull(index) ? defValue : c.getLong(index);
    }

    private static double getDouble(Cursor c, int index, double defValue) {
        return c.isNull(index) ? defValue : c.getDouble(index);
    }

    /**
     * There is no isNull check here, unlike the other helpers: the integer is read as is and any
     * non-zero value means true.
     */
    private static boolean getBoolean(Cursor c, int index) {
        return (c.getInt(index) != 0);
    }
}
