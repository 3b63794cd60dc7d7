package com.motorola.zap;

import com.motorola.zap.util.LogUtils;

/**
 * Constants and enumerations shared by the whole Blast application.
 *
 * Note: nothing here may read a setting of {@link S}, since S itself reads these
 * constants while it is initialized.
 */
public class BlastConstants {

    public static final boolean IS_DEBUGGABLE = LogUtils.IS_DEBUGGABLE;

    /** Initial setup gesture is honoured only from the white-listed packages */
    public static final boolean APPLY_WHITELIST_FOR_INITIAL_SETUP = true;

    /** Zap gestures are honoured from any package that is not black-listed */
    public static final boolean APPLY_WHITELIST_FOR_ZAP_GESTURE = false;

    public static final UseGpsOnModalityChange USE_GPS_ON_MODALITY_CHANGE = UseGpsOnModalityChange.ONLY_IF_NO_WIFI;

    /** Status string of every server response */
    public static enum StatusCode {
        OK,
        SHOW,
        ERR_001,
        ERR_009,
        ERR_010,
        ERR_012,
        ERR_015,
        ERR_016,
        INACTIVE,
        BLOCKED,
        DISABLED,
        NOT_FOUND,
        RETRY,
        CANCELLED,
        LOCKED,
        NO_MATCH,
        UNKNOWN;

        /** Returns the code named by the server's status, UNKNOWN for any other status */
        public static StatusCode codeOf(String status) {
            if (status != null) {
                for (StatusCode code : values()) {
                    if (code.name().equals(status)) {
                        return code;
                    }
                }
            }
            return UNKNOWN;
        }
    }

    /** Final status of a transaction */
    public static enum TransferStatus {
        SUCCESS("Success"),
        FAIL("Fail"),
        CANCELED("Canceled"),
        CONTENT_LOCKED("Content Locked"),
        NO_CONTENT("No Content");

        private String humanReadable;

        TransferStatus(String humanReadable) {
            this.humanReadable = humanReadable;
        }

        public String humanReadable() {
            return humanReadable;
        }
    }

    /** Where an error of a transaction comes from */
    public static enum BlastErrorType {
        UNKNOWN("Unknown"),
        CLIENT("Client"),
        SERVER("Server"),
        TRANSPORT("Transport");

        private String humanReadable;

        BlastErrorType(String humanReadable) {
            this.humanReadable = humanReadable;
        }

        public String humanReadable() {
            return humanReadable;
        }
    }

    /** Error of a transaction */
    public static enum BlastError {
        UNKNOWN("Unknown"),
        REQUEST_ERROR("Request error"),
        UNKNOWN_HOST_EXCEPTION("Unknown host"),
        CONNECTION_EXCEPTION("Connection error"),
        EMPTY_RESPONSE("Empty response"),
        INVALID_RESPONSE("Invalid response"),
        RESPONSE_NOT_PARSABLE("Response not parsable"),
        INVALID_STATUS("Invalid status"),
        INVALID_PIN("Invalid PIN"),
        UPLOAD_FAILED("Upload failed"),
        DOWNLOAD_FAILED("Download failed"),
        NO_USER_ACCOUNT("No user account"),
        DRM_MEDIA_SHARE_PROHIBITED("DRM media share prohibited"),
        MEDIA_SHARE_PROHIBITED("Media share prohibited"),
        INVALID_PATH("Invalid path"),
        MIME_TYPE_UNSUPPORTED("MIME type unsupported"),
        FILE_TOO_LARGE("File too large"),
        LOCATION_NOT_ACCURATE("Location not accurate"),
        LOCATION_DISABLED("Location disabled"),
        NO_METADATA("No metadata"),
        LOW_STORAGE_MEMORY("Low storage memory"),
        NO_DATA_CONNECTION("No data connection"),
        WIFI_ONLY_ALLOWED("Wi-Fi only allowed"),
        AUTH_NETWORK_ERROR("Auth network error"),
        NOT_AUTHORIZED("Not authorized"),
        TRANSFER_TIMEOUT("Transfer timeout"),
        EXCEEDED_MAX_RETRIES("Exceeded max retries"),
        MEDIA_AVAILABILITY_TIMEOUT("Media availability timeout"),
        FILE_IO_ERROR("File IO error"),
        SHARE_CANCELED("Share canceled");

        private String humanReadable;

        BlastError(String humanReadable) {
            this.humanReadable = humanReadable;
        }

        public String humanReadable() {
            return humanReadable;
        }
    }

    /** Action taken by the server on abuse; the ordinal is the server's value */
    public static enum BlastAbuseAction {
        NONE,
        WARNING,
        SENDING_BLOCKED,
        FEATURE_DISABLED
    }

    /** Type of a reported abuse; the ordinal is sent to the server */
    public static enum BlastAbuseType {
        UNKNOWN("Unknown"),
        SPAM("Spam"),
        PORNOGRAPHY("Pornography"),
        VIOLENCE("Violence"),
        HARASSMENT("Harassment"),
        COPYRIGHTED("Copyrighted");

        private String humanReadable;

        BlastAbuseType(String humanReadable) {
            this.humanReadable = humanReadable;
        }

        public String humanReadable() {
            return humanReadable;
        }
    }

    /** Whether GPS is used on a modality change; the ordinal is stored in the settings */
    public static enum UseGpsOnModalityChange {
        NO,
        YES,
        ONLY_IF_NO_WIFI
    }
}
