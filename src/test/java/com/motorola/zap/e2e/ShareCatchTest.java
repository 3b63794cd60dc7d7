package com.motorola.zap.e2e;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.os.AsyncTask;
import android.widget.RadioGroup;

import com.google.android.gms.auth.GoogleAuthUtil;
import com.motorola.zap.BlastConstants.BlastAbuseAction;
import com.motorola.zap.BlastConstants.BlastAbuseType;
import com.motorola.zap.R;
import com.motorola.zap.S;
import com.motorola.zap.ZapTestRunner;
import com.motorola.zap.ZapTracker;
import com.motorola.zap.auth.UserRecoveryActivity;
import com.motorola.zap.dialogs.DialogMessageActivity;
import com.motorola.zap.dialogs.DialogUserActionRequired;
import com.motorola.zap.dialogs.DialogUserActionRequired.ActionType;
import com.motorola.zap.dialogs.PinInputActivity;
import com.motorola.zap.ui.ReportAbuseActivity;
import com.motorola.zap.util.ZapUtils;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;

/** Issue 7: sharing and catching against the local Zap server (J1, J3-J5, J7-J9, J12, J13, J31, J32). */
@RunWith(ZapTestRunner.class)
public class ShareCatchTest {

    private final Application mApp = RuntimeEnvironment.getApplication();
    private Phone mPhone;
    private String mAlice;
    private String mBob;

    @Before
    public void setUp() throws Exception {
        // Each test gets a new Phone: new accounts and a spot of its own.
        mPhone = new Phone();
        mAlice = mPhone.user("alice");
        mBob = mPhone.user("bob");
        mPhone.use(mAlice);
    }

    /** Alice shares a photo: her history's send row, done */
    private ContentValues share(File photo) throws Exception {
        mPhone.share(photo);
        // History is newest first, so row 0 is the share just made.
        ContentValues sent = mPhone.history().get(0);
        assertEquals("S", sent.getAsString("rcv_action"));
        assertEquals(mAlice, sent.getAsString("rcv_from"));
        return sent;
    }

    private void assertCaught(File photo, ContentValues sent) throws Exception {
        File[] received = mPhone.received();
        // Exactly one file: the catch saved the photo once.
        assertEquals(1, received.length);
        assertArrayEquals(Files.readAllBytes(photo.toPath()), Files.readAllBytes(received[0].toPath()));
        ContentValues caught = mPhone.history().get(0);
        assertEquals("R", caught.getAsString("rcv_action"));
        assertEquals(mAlice, caught.getAsString("rcv_from"));
        assertEquals(sent.getAsString("rcv_shareid"), caught.getAsString("rcv_shareid"));
        assertEquals(received[0].getPath(), caught.getAsString("rcv_file_path"));
        // 0 is the status of a finished transfer; the cancel tests expect 2.
        assertEquals(0, (int) caught.getAsInteger("rcv_transfer_complete_status"));
        assertTrue(mPhone.messages().toString(), mPhone.said(R.string.toast_msg_saved_to_gallery));
    }

    @Test
    public void aPhotoSharedNearbyIsCaughtByAnotherAccountIntoTheReceivedFolder() throws Exception {
        File photo = mPhone.photo("IMG_1.jpg");
        ContentValues sent = share(photo);
        assertEquals(0, (int) sent.getAsInteger("rcv_transfer_complete_status"));
        assertTrue(mPhone.messages().toString(), mPhone.said(R.string.toast_msg_media_available_to_catch));

        mPhone.use(mBob);
        mPhone.swipeDown();
        assertCaught(photo, sent);
    }

    @Test
    public void aPinShareIsLockedWithoutTheCodeAndCaughtWithIt() throws Exception {
        // With this set, the share gets a code, which the send row keeps in rcv_pin.
        S.CONTROL_ACCESS.write(true);
        File photo = mPhone.photo("IMG_2.jpg");
        ContentValues sent = share(photo);
        String pin = sent.getAsString("rcv_pin");
        assertTrue(mPhone.said(R.string.toast_msg_media_available_to_catch_code, pin));

        mPhone.use(mBob);
        mPhone.swipeDown();
        assertEquals(0, mPhone.received().length);
        // Bob's swipe found the share but could not open it without the code.
        assertTrue(ZapTracker.getInstance().getLockedContenAvailable());

        // the user opens the code screen and types the code: a catch within 6 s of another is dropped
        Thread.sleep(6000);
        mPhone.enterCode(new Intent(mApp, PinInputActivity.class), pin);
        assertCaught(photo, sent);
    }

    @Test
    public void aCatchFarAwayFindsNothing() throws Exception {
        share(mPhone.photo("IMG_3.jpg"));

        mPhone.use(mBob);
        // Bob is out of range of Alice's share at this distance.
        mPhone.at(mPhone.lat + 0.05, mPhone.lng); // about 5.5 km north
        mPhone.swipeDown();
        assertEquals(0, mPhone.received().length);
        assertTrue(mPhone.said(R.string.toast_msg_no_content_found));
    }

    @Test
    public void cancellingAnUploadWithdrawsTheShare() throws Exception {
        ContentValues sent = share(mPhone.photo("IMG_4.jpg"));
        // what the cancel button of the slow-upload dialog sends (AsyncUploader.getCancelUploadIntent)
        mPhone.broadcast(new Intent("com.motorola.gs.ACTION_CANCEL_UPLOAD")
                .putExtra("com.motorola.gs.EXTRA_TRANSACTION_UID", (long) sent.getAsLong("rcv_uid"))
                .putExtra("com.motorola.gs.EXTRA_SERVER_SHARE_ID", sent.getAsString("rcv_shareid"))
                .putExtra("com.motorola.gs.EXTRA_CANCEL_USER_VISIBLE", true));
        // The cancel is visible to the user, so it is announced.
        assertTrue(mPhone.messages().toString(), mPhone.said(R.string.toast_msg_sharing_canceled));
        // 2 marks the send row as cancelled.
        assertEquals(2, (int) mPhone.history().get(0).getAsInteger("rcv_transfer_complete_status"));

        mPhone.use(mBob);
        mPhone.swipeDown();
        assertEquals(0, mPhone.received().length);
        assertTrue(mPhone.said(R.string.toast_msg_no_content_found));
    }

    @Test
    public void aReportOfACaughtZapReachesTheServer() throws Exception {
        File photo = mPhone.photo("IMG_5.jpg");
        ContentValues sent = share(photo);
        mPhone.use(mBob);
        mPhone.swipeDown();
        File caught = mPhone.received()[0];

        // the card's "Report" opens the report screen; the user picks spam and submits
        ZapUtils.reportImage(mApp, mAlice, caught.getPath(), sent.getAsString("rcv_shareid"));
        // The app only starts the report screen; the test builds it from the recorded intent.
        Intent screen = shadowOf(mApp).getNextStartedActivity();
        ReportAbuseActivity report = Robolectric.buildActivity(ReportAbuseActivity.class, screen).setup().get();
        ((RadioGroup) report.findViewById(R.id.report_abuse_types_radio_group)).check(R.id.report_abuse_type_spam);
        report.findViewById(R.id.submit).performClick();
        mPhone.settle();

        assertTrue(mPhone.messages().toString(), mPhone.said(R.string.toast_msg_report_sent));
        assertEquals(1, (int) mPhone.history().get(0).getAsInteger("rcv_abuse_reported"));
        JSONArray reports = new JSONArray(LocalServer.request("GET", "/admin/reports", null));
        // The server keeps reports across tests, so this test's report is the last one.
        JSONObject last = reports.getJSONObject(reports.length() - 1);
        assertEquals(sent.getAsString("rcv_shareid"), last.getString("shareId"));
        assertEquals(mAlice, last.getString("sender"));
        assertEquals(mBob, last.getString("reporter"));
        // The abuse type travels as the enum's ordinal, so the enum order must match the server's.
        assertEquals(BlastAbuseType.SPAM.ordinal(), last.getInt("abuseType"));
        assertEquals(photo.length(), last.getLong("size"));
    }

    @Test
    public void theServersSettingsUpdateRequiredUpdatesASetting() throws Exception {
        // The push returns the server's new settings version. The phone learns of it from the
        // reply to its next share.
        int version = new JSONObject(LocalServer.request("POST", "/admin/settings",
                "{\"maxUploadsAllowedPerHour\":\"99\"}")).getInt("settingsVersion");

        share(mPhone.photo("IMG_6.jpg"));
        // Read back after the share, which carried the update.
        assertEquals(99, (int) S.MAX_UPLOADS_ALLOWED_PER_HOUR.read());
        assertEquals(version, (int) S.SETTINGS_VERSION.read());
    }

    /** The next activity of this class that the app started (others are skipped) */
    private Intent started(Class<? extends Activity> screen) {
        // Every activity read here is used up, including skipped ones: later calls do not see
        // them.
        for (Intent i; (i = shadowOf(mApp).getNextStartedActivity()) != null; ) {
            if (i.getComponent() != null && screen.getName().equals(i.getComponent().getClassName())) return i;
        }
        return null;
    }

    /** Google's consent screen, which the recovery screen opens, ends with this result */
    private void answerConsent(int result) throws Exception {
        Intent recovery = started(UserRecoveryActivity.class);
        assertNotNull("The consent was not asked", recovery);
        UserRecoveryActivity screen = Robolectric.buildActivity(UserRecoveryActivity.class, recovery).setup().get();
        Intent consent = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(GoogleAuthUtil.ACTION_CONSENT, consent.getAction());
        assertEquals(mAlice, consent.getStringExtra(GoogleAuthUtil.KEY_ACCOUNT));
        // Consent is cleared before the OK, so the app's next token request succeeds.
        if (result == Activity.RESULT_OK) GoogleAuthUtil.setConsentRequired(mAlice, false);
        shadowOf(screen).receiveResult(consent, result, null);
        mPhone.settle();
    }

    @Test
    public void aShareWaitsForSignInConsentEndsIfRefusedAndGoesOnOnceGiven() throws Exception {
        GoogleAuthUtil.setConsentRequired(mAlice, true);
        mPhone.share(mPhone.photo("IMG_7.jpg"));
        answerConsent(Activity.RESULT_CANCELED);
        assertEquals(mApp.getString(R.string.dialog_msg_google_auth_error),
                started(DialogMessageActivity.class).getStringExtra("com.motorola.gs.EXTRA_DIALOG_MESSAGE"));
        // A refused consent ends the share before any history row is written.
        assertTrue(mPhone.history().isEmpty());

        mPhone.share(mPhone.photo("IMG_7b.jpg")); // the same photo again within 2 s is ignored
        answerConsent(Activity.RESULT_OK);
        ContentValues sent = mPhone.history().get(0);
        assertEquals("S", sent.getAsString("rcv_action"));
        assertEquals(0, (int) sent.getAsInteger("rcv_transfer_complete_status"));
    }

    @Test
    public void cancellingADownloadThatWaitsForTheSendersUploadStopsIt() throws Exception {
        // Alice's photo uploads wait in her app's one-at-a-time background queue, which is busy
        CountDownLatch queue = new CountDownLatch(1);
        // This task holds the one-at-a-time executor until the latch opens, so Alice's upload
        // stays queued and her row shows the transfer in progress.
        AsyncTask.SERIAL_EXECUTOR.execute(() -> {
            try {
                queue.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        try {
            ContentValues sent = share(mPhone.photo("IMG_8.jpg"));
            assertEquals(1, (int) sent.getAsInteger("rcv_transfer_in_progress"));

            mPhone.use(mBob);
            // settings the server may push: "not ready" asks at once, and short waits without back-off
            // (Robolectric's SystemClock.sleep adds the waits to its clock at once: long ones would
            // overflow the back-off and run the service's idle timer out while the download waits)
            S.MEDIA_NOT_READY_WARNING_TIME_PHOTO.write(0L);
            S.MEDIA_NOT_READY_INIT_RETRY_INTERVAL.write(10L);
            // A retry period of Long.MAX_VALUE keeps the download asking for the rest of the test.
            S.MEDIA_NOT_READY_INIT_RETRY_PERIOD.write(Long.MAX_VALUE);
            // Sent without broadcast(): settle would wait on the download, which does not end
            // until the user answers.
            mApp.sendBroadcast(new Intent("com.motorola.internal.intent.action.GS_SWIPE_DOWN"));
            // the media is not ready: the user is asked whether to stop; Stop sends the dialog's original intent
            Intent[] ask = {null};
            mPhone.runUntil(() -> (ask[0] = started(DialogUserActionRequired.class)) != null);
            assertEquals(ActionType.NOT_READY_TAKING_LONG, ask[0].getSerializableExtra("com.motorola.gs.EXTRA_DIALOG_USER_ACTION_TYPE"));
            mPhone.broadcast(ask[0].getParcelableExtra("com.motorola.gs.EXTRA_ORIGINAL_INTENT"));

            assertTrue(mPhone.messages().toString(), mPhone.said(R.string.toast_msg_receiving_canceled));
            ContentValues caught = mPhone.history().get(0);
            assertEquals("R", caught.getAsString("rcv_action"));
            assertEquals(sent.getAsString("rcv_shareid"), caught.getAsString("rcv_shareid"));
            assertEquals(2, (int) caught.getAsInteger("rcv_transfer_complete_status"));
            // A cancelled catch leaves no file path.
            assertNull(caught.getAsString("rcv_file_path"));
            assertEquals(0, mPhone.received().length);
            // Back to Alice before the queue is released, so her upload runs with her own data.
            mPhone.use(mAlice);
        } finally {
            // The latch is always released, so later tests do not find the executor blocked.
            queue.countDown();
        }
        // Lets Alice's released upload finish before the next test.
        mPhone.settle();
    }

    private static void sanction(String user, BlastAbuseAction action) throws Exception {
        // The action travels as the enum's ordinal, so the enum order must match the server's.
        LocalServer.request("POST", "/admin/abuse", new JSONObject().put("user", user).put("abuseAction", action.ordinal()).toString());
    }

    private boolean notified(int title, int text) {
        // Matches the ": title: text" end of each entry that notifications() builds.
        return mPhone.notifications().stream().anyMatch(n -> n.endsWith(": " + mApp.getString(title) + ": " + mApp.getString(text)));
    }

    @Test
    public void theServersAbuseSanctionsWarnThenBlockSendingAndDisableCatching() throws Exception {
        sanction(mAlice, BlastAbuseAction.WARNING);
        ContentValues sent = share(mPhone.photo("IMG_9.jpg"));
        assertEquals(0, (int) sent.getAsInteger("rcv_transfer_complete_status"));
        assertTrue(mPhone.notifications().toString(), notified(R.string.notify_abuse_warning_title, R.string.notify_abuse_warning_summary));

        sanction(mAlice, BlastAbuseAction.SENDING_BLOCKED);
        mPhone.share(mPhone.photo("IMG_10.jpg"));
        assertTrue(mPhone.notifications().toString(), notified(R.string.notify_abuse_blocked_title, R.string.notify_abuse_blocked_summary));
        // A blocked share never got a share id from the server.
        assertNull(mPhone.history().get(0).getAsString("rcv_shareid"));

        mPhone.use(mBob);
        // Bob is sanctioned only after the switch, so the swipe is the first thing to meet the
        // sanction.
        sanction(mBob, BlastAbuseAction.FEATURE_DISABLED);
        mPhone.swipeDown();
        assertTrue(mPhone.notifications().toString(), notified(R.string.notify_abuse_disabled_title, R.string.notify_abuse_disabled_summary));
        assertEquals(0, mPhone.received().length);
    }

    @Test
    public void theShareRepliesCidRequestMakesThePhoneSendItsCid() throws Exception {
        // Alice's account is new to this test, so the server has no CID for it before the share.
        assertFalse(new JSONObject(LocalServer.request("GET", "/admin/cids", null)).has(mAlice));
        share(mPhone.photo("IMG_11.jpg"));
        // the CID block device is absent here
        assertEquals("CID_NOT_AVAILABLE", new JSONObject(LocalServer.request("GET", "/admin/cids", null)).getString(mAlice));
    }
}
