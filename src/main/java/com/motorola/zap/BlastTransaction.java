package com.motorola.zap;

import com.motorola.zap.util.ConnectivityUtils;
import com.motorola.zap.zz.ZzHandler;
import com.motorola.zap.zz.ZzState;

/**
 * Mutable record of one send, receive, cancel, abuse report or sync. Its public fields are written
 * by background tasks, such as status, progress and transfer times during an upload.
 */
public class BlastTransaction implements Cloneable {

    /**
     * Each type carries a display label, returned by humanReadable().
     */
    public enum Type {
        SEND("Send"),
        RECEIVE("Receive"),
        CANCEL_SHARE("Cancel Share"),
        REPORT_ABUSE("Report Abuse"),
        SETTINGS_SYNC("Sync");

        private String humanReadable;

        Type(String humanReadable) {
            this.humanReadable = humanReadable;
        }

        public String humanReadable() {
            return humanReadable;
        }
    }

    /* Common fields */
    public Type type = Type.SEND;

    /** Unique ID that identifies the transaction */
    public long uid = 0;

    /** Time on which the share, receive or sync was triggered */
    public long triggeredTime = 0;

    /** Abuse type */
    public BlastConstants.BlastAbuseType abuseType = BlastConstants.BlastAbuseType.UNKNOWN;

    /** Status upon completion of the transaction */
    public BlastConstants.TransferStatus status = BlastConstants.TransferStatus.FAIL;

    /** Error type if transaction was not successful */
    public BlastConstants.BlastErrorType errorType = BlastConstants.BlastErrorType.UNKNOWN;

    /** Error code */
    public BlastConstants.BlastError error = BlastConstants.BlastError.UNKNOWN;

    /** Extra error message */
    public String errorExtra = null;

    /** HTTP status code (if applicable) */
    public int httpStatusCode = 0;

    /* User account that triggered the transaction */
    public String userAccount = null;

    /* User id */
    public String userId = null;

    /* Security token associated with userId */
    public String userToken = null;

    /* Longitude coordinate from last device location */
    public double locLongitude = 0.0d;

    /* Latitude coordinate from last device location */
    public double locLatitude = 0.0d;

    /* Estimated accuracy from last device location*/
    public double locAccuracy = 0.0d;

    /* Provider type from last device location*/
    public String locProvider = null;

    /* Age (duration since location was obtained) from last device location*/
    public long locAge = 0L;

    /* Modality type for this location request*/
    public String locModality = "MODALITY_NONE";

    /** Blast direction */
    public int direction = 0;

    /** Blast direction at time the transaction was started */
    public int directionStart = 0;

    /** Blast direction as it was just before the transaction was completed */
    public int directionStop = 0;

    /** Network type */
    public String networkType = null;

    /* Private communication mode ? */
    public Boolean isPrivate = null;

    /* PIN used for sharing */
    public String pin = null;

    /* User intentionally canceled the share? */
    public boolean isCanceled = false;


    /* Send fields */

    /** Unique share id */
    public String shareId = null;

    /** Share sender */
    public String from = null;

    /** Share transfer start time */
    public long xferStartTime = 0;

    /** Share transfer end time */
    public long xferStopTime = 0;

    /** Mime type of shared content */
    public String mediaMimeType = null;

    /** File size of shared content */
    public int mediaSize = 0;

    /** Full path to on-disk location of shared content */
    public String mediaPath = null;

    /** Temporary file path of shared content */
    public String mediaTmpPath = null;

    /** URL where shared content was uploaded */
    public String mediaUrl = null;

    /** Time on which shared content is to be removed/expire from server */
    public long mediaExpireTime = 0l;

    /* Flag indicating if user was in a zone when the transaction was created */
    public boolean isInZone = false;

    /* Auto share flag */
    public boolean isAuto = false;

    /* Zone owner */
    public String zzOwner = null;

    /* Zone id */
    public String zzId = null;

    /** Zone name */
    public String zzName = null;

    /** Notification id */
    public int notifId = 0;

    /** Task start time */
    public long taskStartTime = 0;

    /* Transfer progress percentage */
    public int progressPct;

    /* Media transfer thumbnail in base 64 encoding*/
    public String thumbnailBase64;

    public ConnectivityUtils.MediaTransferStatus mediaTransferStatus;

    public String city;
    public String state;
    public String country;


    /**
     * Each new transaction gets a fresh uid and a trigger time of now.
     */
    public BlastTransaction(Type type) {
        this.type = type;
        this.uid = Uid.getNext();
        this.triggeredTime = System.currentTimeMillis();
        // The account is captured once, here. AsyncUploader fails the upload when it is null.
        this.userAccount = AccountHelper.getAccount();
        ZzState.ZzInfo info = ZzHandler.getInstance().getZoneInfo();
        this.isInZone = info.isActive();
        // The zone fields stay null unless a zone is active at construction.
        if (isInZone) {
            this.zzOwner = info.getOwner();
            this.zzId = info.getId();
            this.zzName = info.getName();
        }
    }

    /**
     * Produces "<error text>: <extra>" when errorExtra is set, otherwise just the error text.
     */
    public String getErrorText() {
        return errorExtra != null ? error.humanReadable() + ": " + errorExtra : error.humanReadable();
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        // Field-by-field copy in which object fields such as mediaTransferStatus are shared.
        // triggeredTime is kept, but the uid is replaced so the clone is a separate key in the
        // uploads-in-progress maps.
        BlastTransaction clone = (BlastTransaction) super.clone();
        clone.uid = Uid.getNext();
        return clone;
    }
}
