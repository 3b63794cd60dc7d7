/*
 * Stands in for Motorola's Zap cloud server, which is gone: a small working replacement that the
 * app reaches over HTTPS as https://localhost/<command> (S.SERVER_HOST = localhost). All state is
 * in memory. Every reply to an app command is HTTP 200 with a JSON "status" (the names of
 * BlastConstants.StatusCode); /get answers a JSON array.
 *
 * Run as its own process (the key store is the one the build makes, see pom.xml):
 *   java -cp <classes dir>:<android-all jar> zapserver.ZapServer [port [key store [password]]]
 *   defaults: 443, target/tls/server.p12, zapzap. It prints "ZapServer listening on <port>".
 *
 * Settings push (test hook): POST /admin/settings with a JSON object of setting names and values,
 * e.g. {"ShareDistance":"500"}, merges them into the server's settings and raises the settings
 * version by one (it starts at 1, the app's default); it answers {"status":"OK","settingsVersion":N}.
 * A /share or /get from a client whose settingsVersion is older then carries
 * settingsUpdateRequired (on the /share reply and on every OK item of /get), and /getSettings
 * answers {"status":"OK","settingsUpdate":{"settingsVersion":"N","settings":{name:value,...}}}.
 *
 * Abuse reports (test read-out): GET /admin/reports answers a JSON array of the reports received,
 * oldest first, each {"shareId","sender","reporter","abuseType","size"} (size: bytes of the
 * reported media the server holds, 0 if none).
 *
 * Abuse sanctions (test hook; the real server escalated them per sender): POST /admin/abuse
 * {"user":<account>,"abuseAction":<BlastAbuseAction ordinal>} sets that user's sanction (0 NONE
 * lifts it) and answers {"status":"OK"}. Then that user's commands are answered: 1 WARNING, as
 * usual with "abuseAction":1 on every OK reply and OK /get item; 2 SENDING_BLOCKED, /share with
 * status BLOCKED; 3 FEATURE_DISABLED, every command with status DISABLED (/get: [{"status":"DISABLED"}]).
 *
 * Device CIDs (test read-out): GET /admin/cids answers a JSON object {<account>: <cid it posted>}.
 *
 * It also answers Google's GET /oauth2/v1/tokeninfo?access_token=... for the tokens of the
 * sign-in stand-in ("stub.<base64url of the account>.<n>"); the app's commands must carry
 * "Authorization: OAuth <such token>||<its user_id>", else they get ERR_001.
 */
package zapserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ZapServer implements HttpHandler {

    /** How long a share is listed by /get, and an invite shown, after it was made (ms) */
    private static final long AVAILABLE_TIME = 120000L;
    private static final long INVITE_TIME = 120000L;

    private static final Set<String> COMMANDS = new HashSet<String>(Arrays.asList("share", "status",
            "get", "cancel", "reportabuse", "getSettings", "cid", "createZone", "sendZoneInvite",
            "joinZone", "leaveZone", "getMyZone"));

    private static class Share {
        String id, from, mimeType, size, thumbnail, pin;
        double lat, lng;
        int distance;
        long created;
        byte[] data;
        boolean cancelled;
        Zone zone;
        /** Zone members that still have to receive (acknowledge) this share */
        Set<String> pending;
    }

    private static class Zone {
        String id, owner, name, pin, thumbnail;
        final Set<String> members = new LinkedHashSet<String>();
        final Set<String> everMembers = new HashSet<String>();
        boolean ended;
        double inviteLat, inviteLng;
        int inviteDistance;
        long invitedAt;
    }

    private static class Report {
        String shareId, sender, reporter, ts;
        int abuseType;
        double lat, lng;
        byte[] data;
    }

    private final String mBaseUrl;
    private final Map<String, Share> mShares = new LinkedHashMap<String, Share>();
    private final Map<String, Zone> mZones = new LinkedHashMap<String, Zone>();
    private final List<Report> mReports = new ArrayList<Report>();
    private final Map<String, String> mCids = new HashMap<String, String>();
    private final Map<String, Integer> mAbuseActions = new HashMap<String, Integer>();
    private final Map<String, String> mSettings = new LinkedHashMap<String, String>();
    private int mSettingsVersion = 1;

    private ZapServer(int port) {
        mBaseUrl = "https://localhost:" + port;
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 443;
        String keyStorePath = args.length > 1 ? args[1] : "target/tls/server.p12";
        char[] password = (args.length > 2 ? args[2] : "zapzap").toCharArray();

        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keyStorePath)) {
            keyStore.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);

        HttpsServer server = HttpsServer.create(
                new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 50);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", new ZapServer(port));
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        System.out.println("ZapServer listening on " + port);
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String log = ex.getRequestMethod() + " " + path;
        try {
            byte[] body = ex.getRequestBody().readAllBytes();
            if (path.startsWith("/upload/")) {
                int code = upload(path.substring(8), ex.getRequestHeaders().getFirst("Content-Type"), body);
                log += " -> " + code;
                reply(ex, code, null, new byte[0]);
            } else if (path.startsWith("/media/")) {
                log += " -> " + media(ex, path.substring(7));
            } else if (path.equals("/oauth2/v1/tokeninfo")) {
                String account = tokenAccount(queryParam(ex, "access_token"));
                JSONObject info = new JSONObject();
                if (account == null) {
                    info.put("error", "invalid_token").put("error_description", "Invalid Value");
                } else {
                    // The reply's scope and expires_in are fixed here, and user_id is worked out
                    // from the account name by userIdOf. Google's tokeninfo instead reports the
                    // scopes the token was granted, the seconds it has left, and the id Google
                    // assigned to the account.
                    info.put("user_id", userIdOf(account))
                            .put("scope", "https://www.googleapis.com/auth/userinfo.profile")
                            .put("expires_in", 3600).put("access_type", "online");
                }
                log += " -> " + (account == null ? 400 : 200);
                reply(ex, account == null ? 400 : 200, "application/json; charset=UTF-8", utf8(info.toString()));
            } else if (path.equals("/admin/settings")) {
                JSONObject update = new JSONObject(new String(body, StandardCharsets.UTF_8));
                JSONObject result;
                synchronized (this) {
                    for (Iterator<String> names = update.keys(); names.hasNext(); ) {
                        String name = names.next();
                        mSettings.put(name, update.getString(name));
                    }
                    mSettingsVersion++;
                    result = status("OK").put("settingsVersion", mSettingsVersion);
                }
                log += " -> " + result;
                reply(ex, 200, "application/json; charset=UTF-8", utf8(result.toString()));
            } else if (path.equals("/admin/abuse")) {
                JSONObject sanction = new JSONObject(new String(body, StandardCharsets.UTF_8));
                synchronized (this) {
                    mAbuseActions.put(sanction.getString("user"), sanction.getInt("abuseAction"));
                }
                log += " -> " + sanction;
                reply(ex, 200, "application/json; charset=UTF-8", utf8(status("OK").toString()));
            } else if (path.equals("/admin/cids")) {
                JSONObject cids;
                synchronized (this) {
                    cids = new JSONObject(mCids);
                }
                log += " -> " + cids.length();
                reply(ex, 200, "application/json; charset=UTF-8", utf8(cids.toString()));
            } else if (path.equals("/admin/reports")) {
                JSONArray reports = new JSONArray();
                synchronized (this) {
                    for (Report r : mReports) {
                        reports.put(new JSONObject().put("shareId", r.shareId).put("sender", r.sender)
                                .put("reporter", r.reporter).put("abuseType", r.abuseType)
                                .put("size", r.data != null ? r.data.length : 0));
                    }
                }
                log += " -> " + reports.length();
                reply(ex, 200, "application/json; charset=UTF-8", utf8(reports.toString()));
            } else if (COMMANDS.contains(path.substring(1))) {
                Object result;
                JSONObject request = null;
                try {
                    request = new JSONObject(new String(body, StandardCharsets.UTF_8));
                } catch (JSONException e) {
                    // not JSON
                }
                String caller = authorizedAccount(ex.getRequestHeaders().getFirst("Authorization"));
                if (request == null) {
                    result = status("ERR_016");
                } else if (caller == null) {
                    result = status("ERR_001");
                } else {
                    synchronized (this) {
                        result = sanctioned(path.substring(1), request, caller);
                    }
                }
                log += " from " + (request != null ? request.optString("from") : "?") + " -> " + statuses(result);
                reply(ex, 200, "application/json; charset=UTF-8", utf8(result.toString()));
            } else {
                log += " -> 404";
                reply(ex, 404, "text/plain", utf8("Not found"));
            }
        } catch (Exception e) {
            log += " -> 500 " + e;
            reply(ex, 500, "text/plain", utf8(e.toString()));
        } finally {
            System.out.println(log);
            ex.close();
        }
    }

    private Object command(String cmd, JSONObject req, String caller) throws JSONException {
        String from = req.optString("from");
        switch (cmd) {
            case "share": return share(req, from);
            case "status": return uploadDone(req.optString("shareId"));
            case "get": return get(req, from);
            case "cancel": return cancel(req.optString("share"), from);
            case "reportabuse": return reportAbuse(req, caller);
            case "getSettings": return getSettings();
            case "cid": mCids.put(from, req.optString("cid")); return status("OK");
            case "createZone": return createZone(req, from);
            case "sendZoneInvite": return sendZoneInvite(req, from);
            case "joinZone": return joinZone(req, from);
            case "leaveZone": return leaveZone(req, from);
            default: return getMyZone(from);
        }
    }

    /** The command's reply as the caller's abuse sanction (see the header) makes it */
    private Object sanctioned(String cmd, JSONObject req, String caller) throws JSONException {
        int action = mAbuseActions.getOrDefault(caller, 0);
        if (action == 3) {
            return cmd.equals("get") ? new JSONArray().put(status("DISABLED")) : status("DISABLED");
        } else if (action == 2 && cmd.equals("share")) {
            return status("BLOCKED");
        }
        Object result = command(cmd, req, caller);
        if (action == 1) {
            JSONArray replies = result instanceof JSONArray ? (JSONArray) result : new JSONArray().put(result);
            for (int i = 0; i < replies.length(); i++) {
                if ("OK".equals(replies.getJSONObject(i).optString("status"))) {
                    replies.getJSONObject(i).put("abuseAction", action);
                }
            }
        }
        return result;
    }

    // ---- Sharing ----

    private JSONObject share(JSONObject req, String from) throws JSONException {
        Share s = new Share();
        if (req.has("zzid")) {
            JSONObject error = checkZone(req, from);
            if (error != null) {
                return error;
            }
            s.zone = mZones.get(req.getString("zzid"));
            s.pending = new HashSet<String>(s.zone.members);
            s.pending.remove(from);
        }
        s.id = newId();
        s.from = from;
        s.lat = req.optDouble("lat", 0);
        s.lng = req.optDouble("lng", 0);
        s.distance = req.optInt("distance", 300);
        s.mimeType = req.optString("mimeType", null);
        s.size = req.optString("size", null);
        s.thumbnail = req.optString("thumbnail", null);
        if (s.zone == null && !req.optBoolean("publicShare", true)) {
            s.pin = emptyToNull(req.optString("pin", null));
        }
        s.created = System.currentTimeMillis();
        mShares.put(s.id, s);

        JSONObject r = status("OK").put("sharingId", s.id).put("uploadUrl", mBaseUrl + "/upload/" + s.id)
                .put("time", AVAILABLE_TIME);
        if (isSettingsOutdated(req)) {
            r.put("settingsUpdateRequired", true);
        }
        if (!mCids.containsKey(from)) {
            r.put("cidRequired", true);
        }
        return r;
    }

    /** The multipart POST to an uploadUrl; its one part is named "<account>/<shareId>/<0 share|1 abuse report>" */
    private int upload(String shareId, String contentType, byte[] body) {
        int b = contentType == null ? -1 : contentType.indexOf("boundary=");
        if (b < 0) {
            return 400;
        }
        String boundary = contentType.substring(b + 9).replace("\"", "").trim();
        String head = new String(body, 0, Math.min(body.length, 8192), StandardCharsets.ISO_8859_1);
        int headEnd = head.indexOf("\r\n\r\n");
        Matcher name = Pattern.compile("[; ]name=\"([^\"]*)\"").matcher(head);
        int tailStart = Math.max(0, body.length - boundary.length() - 512);
        String tail = new String(body, tailStart, body.length - tailStart, StandardCharsets.ISO_8859_1);
        int end = tail.lastIndexOf("\r\n--" + boundary);
        if (!head.startsWith("--" + boundary) || headEnd < 0 || !name.find() || end < 0
                || tailStart + end < headEnd + 4) {
            return 400;
        }
        String[] parts = name.group(1).split("/");
        byte[] data = Arrays.copyOfRange(body, headEnd + 4, tailStart + end);
        synchronized (this) {
            if (parts.length == 3 && parts[2].equals("1")) {
                for (int i = mReports.size() - 1; i >= 0; i--) {
                    if (mReports.get(i).shareId.equals(shareId)) {
                        mReports.get(i).data = data;
                        return 200;
                    }
                }
                return 404;
            }
            Share s = mShares.get(shareId);
            if (s == null) {
                return 404;
            }
            if (!s.cancelled) {
                s.data = data;
            }
            return 200;
        }
    }

    private JSONObject uploadDone(String shareId) throws JSONException {
        Share s = mShares.get(shareId);
        if (s == null) {
            return status("NOT_FOUND");
        }
        return status("OK").put("time", Math.max(0, s.created + AVAILABLE_TIME - System.currentTimeMillis()));
    }

    private JSONArray get(JSONObject req, String from) throws JSONException {
        JSONArray out = new JSONArray();
        boolean settings = isSettingsOutdated(req);
        JSONArray excludeList = req.optJSONArray("excludeList");

        if (req.has("zzid")) {
            JSONObject error = checkZone(req, from);
            if (error != null) {
                return out.put(error);
            }
            Zone z = mZones.get(req.getString("zzid"));
            out.put(new JSONObject().put("zzCount", z.members.size()));
            // what the member lists as received is acknowledged: never sent again
            for (int i = 0; excludeList != null && i < excludeList.length(); i++) {
                Share s = mShares.get(excludeList.getJSONObject(i).optString("sharedId"));
                if (s != null && s.zone == z) {
                    s.pending.remove(from);
                }
            }
            for (Share s : mShares.values()) {
                if (s.zone == z && !s.cancelled && s.pending.contains(from)) {
                    out.put(item(s, settings));
                }
            }
            return out;
        }

        Set<String> excluded = new HashSet<String>();
        for (int i = 0; excludeList != null && i < excludeList.length(); i++) {
            JSONObject e = excludeList.getJSONObject(i);
            excluded.add(e.optString("from") + "\n" + e.optString("sharedId"));
        }
        String pin = emptyToNull(req.optString("pin", null));
        double lat = req.optDouble("lat", 0);
        double lng = req.optDouble("lng", 0);
        long now = System.currentTimeMillis();
        boolean locked = false;
        JSONArray items = new JSONArray();
        for (Share s : mShares.values()) {
            if (s.zone != null || s.cancelled || s.from.equals(from) || now - s.created > AVAILABLE_TIME
                    || excluded.contains(s.from + "\n" + s.id) || distance(s.lat, s.lng, lat, lng) > s.distance) {
                continue;
            }
            if (pin == null && s.pin == null || pin != null && pin.equals(s.pin)) {
                items.put(item(s, settings));
            } else if (pin == null) {
                locked = true;
            }
        }
        if (pin != null && items.length() == 0) {
            return out.put(status("NO_MATCH"));
        }
        if (locked) {
            out.put(status("LOCKED"));
        }
        for (int i = 0; i < items.length(); i++) {
            out.put(items.get(i));
        }
        if (pin == null && zoneOf(from) == null) {
            for (Zone z : mZones.values()) {
                if (!z.ended && !z.owner.equals(from) && now - z.invitedAt <= INVITE_TIME
                        && distance(z.inviteLat, z.inviteLng, lat, lng) <= z.inviteDistance) {
                    JSONObject invite = status("OK").put("from", z.owner).put("zzOwner", z.owner)
                            .put("zzid", z.id).put("zzName", z.name).put("thumbnail", z.thumbnail)
                            .put("locked", z.pin != null);
                    out.put(settings ? invite.put("settingsUpdateRequired", true) : invite);
                }
            }
        }
        return out;
    }

    private JSONObject item(Share s, boolean settings) throws JSONException {
        JSONObject item = status("OK").put("from", s.from).put("sharedId", s.id)
                .put("mediaUrl", mBaseUrl + "/media/" + s.id).put("mimeType", s.mimeType)
                .put("size", s.data != null ? Integer.toString(s.data.length) : s.size)
                .put("thumbnail", s.thumbnail);
        return settings ? item.put("settingsUpdateRequired", true) : item;
    }

    /** GET of a mediaUrl: the bytes with the share's exact MIME type, else a text/plain status */
    private int media(HttpExchange ex, String shareId) throws IOException {
        String state;
        byte[] data = null;
        String mimeType = null;
        synchronized (this) {
            Share s = mShares.get(shareId);
            if (s == null) {
                state = "NOT_FOUND";
            } else if (s.cancelled) {
                state = "CANCELLED";
            } else if (s.data == null) {
                state = "RETRY";
            } else {
                state = null;
                data = s.data;
                mimeType = s.mimeType != null ? s.mimeType : "application/octet-stream";
            }
        }
        if (state != null) {
            reply(ex, 200, "text/plain", utf8("{\"status\":\"" + state + "\"}"));
        } else {
            reply(ex, 200, mimeType, data);
        }
        return 200;
    }

    private JSONObject cancel(String shareId, String from) throws JSONException {
        Share s = mShares.get(shareId);
        if (s == null || !s.from.equals(from)) {
            return status("NOT_FOUND");
        }
        s.cancelled = true;
        s.data = null;
        return status("OK");
    }

    private JSONObject reportAbuse(JSONObject req, String reporter) throws JSONException {
        Report r = new Report();
        r.shareId = req.optString("shareId");
        r.sender = req.optString("from");
        r.reporter = reporter;
        r.lat = req.optDouble("lat", 0);
        r.lng = req.optDouble("lng", 0);
        r.ts = req.optString("ts", null);
        r.abuseType = req.optInt("abuseType", 0);
        mReports.add(r);
        Share s = mShares.get(r.shareId);
        if (s != null && s.data != null) {
            r.data = s.data;
            return status("OK");
        }
        // the media is gone: the reporter uploads its copy
        return status("NOT_FOUND").put("uploadUrl", mBaseUrl + "/upload/" + r.shareId);
    }

    private JSONObject getSettings() throws JSONException {
        return status("OK").put("settingsUpdate", new JSONObject()
                .put("settingsVersion", Integer.toString(mSettingsVersion))
                .put("settings", new JSONObject(mSettings)));
    }

    private boolean isSettingsOutdated(JSONObject req) {
        return req.optInt("settingsVersion", 1) < mSettingsVersion;
    }

    // ---- Zap Zones ----

    private JSONObject createZone(JSONObject req, String from) throws JSONException {
        Zone current = zoneOf(from);
        if (current != null) {
            return zoneStatus("ERR_009", current);
        }
        Zone z = new Zone();
        z.id = newId();
        z.owner = from;
        z.name = req.optString("zzName", "");
        z.thumbnail = req.optString("thumbnail", null);
        if (!req.optBoolean("publicShare", true)) {
            z.pin = emptyToNull(req.optString("pin", null));
        }
        z.members.add(from);
        z.everMembers.add(from);
        invite(z, req);
        mZones.put(z.id, z);
        return zoneStatus("OK", z);
    }

    private JSONObject sendZoneInvite(JSONObject req, String from) throws JSONException {
        Zone z = mZones.get(req.optString("zzid"));
        JSONObject error = zoneError(z, req);
        if (error != null || !z.owner.equals(from)) {
            return error != null ? error : status("ERR_010");
        }
        invite(z, req);
        return status("OK");
    }

    private static void invite(Zone z, JSONObject req) {
        z.inviteLat = req.optDouble("lat", 0);
        z.inviteLng = req.optDouble("lng", 0);
        z.inviteDistance = req.optInt("distance", 300);
        z.invitedAt = System.currentTimeMillis();
    }

    private JSONObject joinZone(JSONObject req, String from) throws JSONException {
        Zone z = mZones.get(req.optString("zzid"));
        JSONObject error = zoneError(z, req);
        if (error != null) {
            return error;
        }
        if (!z.members.contains(from)) {
            Zone current = zoneOf(from);
            if (current != null) {
                return zoneStatus("ERR_009", current);
            }
            // a former member rejoins (from its history) without the PIN
            if (z.pin != null && !z.everMembers.contains(from) && !z.pin.equals(req.optString("pin"))) {
                return status("ERR_015");
            }
            z.members.add(from);
            z.everMembers.add(from);
        }
        return zoneStatus("OK", z);
    }

    private JSONObject leaveZone(JSONObject req, String from) throws JSONException {
        Zone z = mZones.get(req.optString("zzid"));
        JSONObject error = zoneError(z, req);
        if (error != null) {
            return error;
        }
        if (!z.members.remove(from)) {
            return status("ERR_012");
        }
        if (z.owner.equals(from)) {
            // the owner leaving ends the zone
            z.ended = true;
            z.members.clear();
        }
        return status("OK");
    }

    private JSONObject getMyZone(String from) throws JSONException {
        Zone z = zoneOf(from);
        if (z == null) {
            return status("OK");
        }
        return zoneStatus("OK", z).put("zzName", z.name).put("pin", z.pin).put("thumbnail", z.thumbnail);
    }

    /** Null if the request's zone (zzOwner, zzid) is active and the user is in it, else the error reply */
    private JSONObject checkZone(JSONObject req, String from) throws JSONException {
        Zone z = mZones.get(req.optString("zzid"));
        JSONObject error = zoneError(z, req);
        if (error == null && !z.members.contains(from)) {
            Zone current = zoneOf(from);
            return current != null ? zoneStatus("ERR_009", current) : status("ERR_010");
        }
        return error;
    }

    /** ERR_010 for an unknown zone (zzid with its zzOwner), INACTIVE for an ended one, else null */
    private static JSONObject zoneError(Zone z, JSONObject req) throws JSONException {
        if (z == null || !z.owner.equals(req.optString("zzOwner"))) {
            return status("ERR_010");
        }
        return z.ended ? status("INACTIVE") : null;
    }

    private Zone zoneOf(String user) {
        for (Zone z : mZones.values()) {
            if (!z.ended && z.members.contains(user)) {
                return z;
            }
        }
        return null;
    }

    private static JSONObject zoneStatus(String status, Zone z) throws JSONException {
        return status(status).put("zzOwner", z.owner).put("zzid", z.id);
    }

    // ---- Google sign-in stand-in ----

    /** The account of a token handed out by the GoogleAuthUtil stand-in, else null */
    private static String tokenAccount(String token) {
        String[] parts = token == null ? new String[0] : token.split("\\.", -1);
        if (parts.length != 3 || !parts[0].equals("stub") || !parts[2].matches("\\d+")) {
            return null;
        }
        try {
            String account = new String(Base64.getUrlDecoder().decode(parts[1]), StandardCharsets.UTF_8);
            return account.isEmpty() ? null : account;
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /** A stable numeric user id for the account, like Google's user_id */
    private static String userIdOf(String account) {
        try {
            byte[] hash = MessageDigest.getInstance("SHA-256").digest(account.getBytes(StandardCharsets.UTF_8));
            long id = 0;
            for (int i = 0; i < 8; i++) {
                id = (id << 8) | (hash[i] & 0xff);
            }
            return Long.toString(id & Long.MAX_VALUE);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The account of "OAuth <token>||<userId>" if the token is valid and the user id is its own */
    private static String authorizedAccount(String header) {
        if (header == null || !header.startsWith("OAuth ") || !header.contains("||")) {
            return null;
        }
        String credentials = header.substring(6);
        int sep = credentials.indexOf("||");
        String account = tokenAccount(credentials.substring(0, sep));
        return account != null && userIdOf(account).equals(credentials.substring(sep + 2)) ? account : null;
    }

    // ---- Helpers ----

    private static JSONObject status(String status) throws JSONException {
        return new JSONObject().put("status", status);
    }

    private static String statuses(Object result) {
        if (result instanceof JSONObject) {
            return ((JSONObject) result).optString("status");
        }
        JSONArray array = (JSONArray) result;
        List<String> list = new ArrayList<String>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject item = array.optJSONObject(i);
            list.add(item.has("status") ? item.optString("status") : item.toString());
        }
        return list.toString();
    }

    private static String newId() {
        return UUID.randomUUID().toString().replace("-", "").substring(0, 16);
    }

    private static String emptyToNull(String s) {
        return s == null || s.isEmpty() ? null : s;
    }

    private static String queryParam(HttpExchange ex, String name) {
        String query = ex.getRequestURI().getRawQuery();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            if (pair.startsWith(name + "=")) {
                return URLDecoder.decode(pair.substring(name.length() + 1), StandardCharsets.UTF_8);
            }
        }
        return null;
    }

    /** Great-circle distance in meters */
    private static double distance(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLng = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(lat1))
                * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 6371000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    private static byte[] utf8(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }

    private static void reply(HttpExchange ex, int code, String contentType, byte[] body) throws IOException {
        if (contentType != null) {
            ex.getResponseHeaders().set("Content-Type", contentType);
        }
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            ex.getResponseBody().write(body);
        }
    }
}
