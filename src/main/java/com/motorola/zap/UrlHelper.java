/*
 * Builds the server endpoint URLs. Each public method appends one fixed command path to an https
 * base made from the stored server host. The host is read again on every call, so a new
 * S.SERVER_HOST value takes effect for the next URL built.
 */
package com.motorola.zap;

import android.text.TextUtils;

public class UrlHelper {

    private static final String HTTPS_PROTOCOL = "https";
    private static final String HTTP_PROTOCOL = "http";

    /**
     * Each command constant is joined to the base with a single slash by its matching method, so
     * none of them carries a leading slash.
     */
    private static final String SERVER_GET_METADATA_CMD = "get";
    private static final String SERVER_REPORT_ABUSE_CMD = "reportabuse";
    private static final String SERVER_SHARE_METADATA_CMD = "share";
    private static final String SERVER_CANCEL_SHARE_CMD = "cancel";
    private static final String SERVER_NOTIFY_UPLOAD_DONE_CMD = "status";

    private static final String SERVER_CID_CMD = "cid";

    /**
     * Command path for the settings-sync request that getSettings builds.
     */
    private static final String SERVER_GET_SETTINGS_CMD = "getSettings";

    // Zap Zone commands
    private static final String SERVER_CREATE_ZAP_ZONE_CMD = "createZone";
    private static final String SERVER_JOIN_ZAP_ZONE_CMD = "joinZone";
    private static final String SERVER_LEAVE_ZAP_ZONE_CMD = "leaveZone";
    private static final String SERVER_SHARE_ZZ_INVITE_CMD = "sendZoneInvite";
    private static final String SERVER_GET_MY_ZZ_INFO_CMD = "getMyZone";

    /**
     * Falls back to the host string resource bundled with the app.
     */
    public static String getDefaultServerHost() {
        return App.getContext().getString(R.string.settings_server_host_default);
    }

    private static String getBaseUrl() {
        String protocol = HTTPS_PROTOCOL;
        String host = S.SERVER_HOST.read();

        if (TextUtils.isEmpty(host)) {
            host = getDefaultServerHost();
        }
        
        return protocol + "://" + host;
    }

    public static String getGetMetadata() {
        return getBaseUrl() + "/" + SERVER_GET_METADATA_CMD;
    }

    public static String getShareMetadata() {
        return getBaseUrl() + "/" + SERVER_SHARE_METADATA_CMD;
    }

    public static String getCancelShare() {
        return getBaseUrl() + "/" + SERVER_CANCEL_SHARE_CMD;
    }

    public static String getReportAbuse() {
        return getBaseUrl() + "/" + SERVER_REPORT_ABUSE_CMD;
    }

    public static String getNotifyUploadDone() {
        return getBaseUrl() + "/" + SERVER_NOTIFY_UPLOAD_DONE_CMD;
    }

    public static String getCid() {
        return getBaseUrl() + "/" + SERVER_CID_CMD;
    }

    public static String getSettings() {
        return getBaseUrl() + "/" + SERVER_GET_SETTINGS_CMD;
    }
    public static String createZapZone() {
        return getBaseUrl() + "/" + SERVER_CREATE_ZAP_ZONE_CMD;
    }

    public static String joinZapZone() {
        return getBaseUrl() + "/" + SERVER_JOIN_ZAP_ZONE_CMD;
    }

    public static String leaveZapZone() {
    	return getBaseUrl() + "/" + SERVER_LEAVE_ZAP_ZONE_CMD;
    }

    public static String shareZoneInvite() {
        return getBaseUrl() + "/" + SERVER_SHARE_ZZ_INVITE_CMD;
    }

    public static String getMyZoneInfo() {
       return getBaseUrl() + "/" + SERVER_GET_MY_ZZ_INFO_CMD;
    }
}
