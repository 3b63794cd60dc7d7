package com.motorola.zap.zz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Message;
import android.provider.MediaStore;

import com.motorola.zap.S;
import com.motorola.zap.ZapTestRunner;
import com.motorola.zap.util.MediaUtils;
import com.motorola.zap.util.ZapUtils;
import com.motorola.zap.zz.ui.ZzHandleInviteUiHandler;
import com.motorola.zap.zz.ui.ZzUiHandler;
import com.motorola.zap.zz.ui.ZzUpdateUiHandler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Covers the request queue, invite notifications, the leave tracker and the camera watcher of
 * ZzHandler.
 */
@RunWith(ZapTestRunner.class)
public class ZzHandlerTest {

    private static final String OWNER = "owner@example.com";

    /**
     * Synchronized because waitFor polls it while handler callbacks may still be adding entries.
     */
    private final List<String> mEvents = Collections.synchronizedList(new ArrayList<String>());

    /**
     * Logs each callback as "what:phase". A refusal also carries msg.arg2, so a refused share with
     * what 2 logs "2:precondition 22".
     */
    private ZzUiHandler recorder(final int what) {
        return new ZzUiHandler() {
            @Override
            public int getWhat() {
                return what;
            }

            @Override
            protected void handleStart(Message msg) {
                mEvents.add(what + ":start");
            }

            @Override
            protected void handleOk(Message msg) {
                mEvents.add(what + ":ok");
            }

            @Override
            protected void handlePreconditionError(Message msg) {
                mEvents.add(what + ":precondition " + msg.arg2);
            }
        };
    }

    /**
     * Polls for up to 20 s, failing with "timed out". Idling the main looper runs messages posted
     * to the main thread, and the sleep gives background work time to finish.
     */
    private static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
    }

    private static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    @Test
    public void requestsRunInTheOrderQueuedAndAFailedPreconditionNeverRuns() throws Exception {
        ZzState.getInstance().setActive(OWNER, "zz1", "Party", null, null, null);

        // not the owner: the share is refused before it is queued
        ZzHandler.getInstance().shareZoneInvite(recorder(2));
        ZzHandler.getInstance().handleZoneExpired(recorder(7));
        ZzHandler.getInstance().updateZoneState(recorder(9));
        ZzHandler.getInstance().ignoreZoneInvite(recorder(6), 1);

        // The ignore is queued last, so once it is ok every queued request before it has finished.
        waitFor(() -> mEvents.contains("6:ok"));
        List<String> oks = new ArrayList<String>();
        for (String event : mEvents) {
            if (event.endsWith(":ok")) oks.add(event);
        }
        // Only the requests that were queued report ok, and they do so in queue order. The refused
        // share is absent.
        assertEquals(List.of("7:ok", "9:ok", "6:ok"), oks);
        assertTrue(mEvents.contains("2:precondition 22"));
        assertFalse(mEvents.contains("2:start"));
        // Handling the expiry left the zone inactive.
        assertFalse(ZzHandler.getInstance().isZoneActive());
    }

    @Test
    public void anInviteIsOfferedOnceAndGoneAfterIgnore() throws Exception {
        // The invite is stored at once, while its notification appears later.
        ZzHandler.getInstance().handleZoneInvite(new ZzHandleInviteUiHandler(), OWNER, "zz2", "Party", null, false);
        assertTrue(ZzInviteStore.has(OWNER, "zz2"));

        NotificationManager nm = (NotificationManager) context().getSystemService(Context.NOTIFICATION_SERVICE);
        waitFor(() -> shadowOf(nm).getAllNotifications().size() == 1);
        Notification invite = shadowOf(nm).getAllNotifications().get(0);
        // The notification id is the invite uid carried by the Join action's intent. It is -1 if
        // that extra is missing.
        int uid = shadowOf(invite.actions[0].actionIntent).getSavedIntent()
                .getIntExtra("com.motorola.zap.EXTRA_ZZ_INVITE_UID", -1);
        assertNotNull(shadowOf(nm).getNotification("zz", uid));
        assertEquals("com.motorola.zap.ACTION_ZZ_JOIN",
                shadowOf(invite.actions[0].actionIntent).getSavedIntent().getAction());

        // the user taps Ignore
        invite.actions[1].actionIntent.send();
        // Removal from the store and cancelling the notification are awaited separately, because
        // either may finish first.
        waitFor(() -> !ZzInviteStore.has(OWNER, "zz2"));
        waitFor(() -> shadowOf(nm).getNotification("zz", uid) == null);
        assertNull(ZzInviteStore.get(uid));
    }

    @Test
    public void theLeaveTrackerResendsAPendingLeaveOnConnectivityAndStopsOnceLeft() throws Exception {
        ZzState.getInstance().setLeaving(OWNER, "zz3");
        ZzLeaveTracker.setEnabled(true);
        // Enabling the tracker counts the first attempt.
        assertEquals(1, (int) S.ZZ_LEAVE_TRACKER_ATTEMPTS.read());

        // the leave is sent again and fails (no account to sign in with): one more attempt
        context().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Each failed resend adds exactly one attempt.
        waitFor(() -> S.ZZ_LEAVE_TRACKER_ATTEMPTS.read() == 2);
        assertTrue(ZzHandler.getInstance().isLeavingZone());

        ZzState.getInstance().setInactive();
        context().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        ShadowLooper.idleMainLooper();
        // With no pending leave, a connectivity change resets the count and disables the receiver.
        assertEquals(0, (int) S.ZZ_LEAVE_TRACKER_ATTEMPTS.read());
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, context().getPackageManager()
                .getComponentEnabledSetting(new ComponentName(context(), ZzLeaveTracker.class)));
    }

    /** MediaStore's images, as the camera and Zap add them. */
    public static class FakeMediaStore extends ContentProvider {
        private final List<Object[]> mRows = new ArrayList<Object[]>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            MatrixCursor c = new MatrixCursor(new String[] { "_id", "_data" });
            for (Object[] row : mRows) {
                // Returns only rows newer than the given id. With "1", rows 2 onwards are
                // returned.
                if ((Long) row[0] > Long.parseLong(args[0])) c.addRow(row);
            }
            return c;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            mRows.add(new Object[] { (long) mRows.size() + 1, values.getAsString("_data") });
            // Observers are notified, which is how the watcher learns of a new image.
            getContext().getContentResolver().notifyChange(uri, null);
            return Uri.withAppendedPath(uri, String.valueOf(mRows.size()));
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public String getType(Uri uri) {
            return "image/jpeg";
        }
    }

    private static void addImage(String path) {
        ContentValues values = new ContentValues();
        values.put("_data", path);
        context().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
    }

    @Test
    public void theCameraWatcherSharesNewCameraPhotosDuringAZoneButNotZapsOwn() throws Exception {
        // The provider must be registered before the first insert. before.jpg predates the zone
        // and must not be shared.
        Robolectric.setupContentProvider(FakeMediaStore.class, MediaStore.AUTHORITY);
        addImage("/sdcard/DCIM/Camera/before.jpg");

        ZzState.getInstance().setActive(OWNER, "zz4", "Party", null, null, null);
        ZzHandler.getInstance().updateZoneState(new ZzUpdateUiHandler());
        waitFor(() -> ZzCameraWatcher.getInstance().isActive());

        // Of these three, only the photo in the DCIM camera folder is expected to be shared.
        // Received media and Zap's own camera folder are skipped.
        String camera = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM) + "/Camera/IMG_1.jpg";
        addImage(camera);
        addImage(MediaUtils.getReceivedMediaFolderPath() + "/received.jpg");
        addImage(ZapUtils.getZapCameraDir().getAbsolutePath() + "/ZAP_IMG_1.jpg");
        // Runs the change notification and the watcher's handling.
        ShadowLooper.idleMainLooper();

        List<Intent> shared = sharedPhotoBroadcasts();
        assertEquals(1, shared.size());
        assertEquals(Uri.fromFile(new java.io.File(camera)).toString(),
                shared.get(0).getStringExtra("com.motorola.gs.EXTRA_GS_GALLERY_PHOTO_SHARED"));
        assertTrue(shared.get(0).getBooleanExtra("com.motorola.gs.EXTRA_AUTO_SHARE", false));

        // "Share camera photos" unticked on the zone card: a new camera photo is not shared
        ZzCameraWatcher.getInstance().setCameraAutoShareSettingEnabled(false);
        addImage(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM) + "/Camera/IMG_2.jpg");
        ShadowLooper.idleMainLooper();
        // Still one, because the list counts every broadcast sent during this test.
        assertEquals(1, sharedPhotoBroadcasts().size());
    }

    private static List<Intent> sharedPhotoBroadcasts() {
        List<Intent> shared = new ArrayList<Intent>();
        // The shadow keeps every broadcast sent so far, including those from earlier steps.
        for (Intent intent : shadowOf((Application) context()).getBroadcastIntents()) {
            if ("com.motorola.gs.ACTION_GS_GALLERY_PHOTO_SHARED".equals(intent.getAction())) shared.add(intent);
        }
        return shared;
    }
}
