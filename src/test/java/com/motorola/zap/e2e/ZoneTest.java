package com.motorola.zap.e2e;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.ContentValues;
import android.content.Intent;
import android.service.notification.StatusBarNotification;

import com.motorola.zap.R;
import com.motorola.zap.S;
import com.motorola.zap.ZapTestRunner;
import com.motorola.zap.zz.ZzState;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

import java.io.File;

/** Issue 8: Zap Zones against the local Zap server (J17-J20, J22, J23, J25, J26). */
@RunWith(ZapTestRunner.class)
public class ZoneTest {

    /**
     * The owner's zone PIN; a join with any other code must be refused.
     */
    private static final String CODE = "4321";

    private final Application mApp = RuntimeEnvironment.getApplication();
    private Phone mPhone;
    private String mOwner;
    private String mGuest;

    @Before
    public void setUp() throws Exception {
        ShadowBuild.setModel("XT912"); // a Droid RAZR: it may create zones
        mPhone = new Phone();
        mOwner = mPhone.user("owner");
        mGuest = mPhone.user("guest");
        // The owner is the current user from the start, so createZone always broadcasts as the
        // owner.
        mPhone.use(mOwner);
    }

    private void createZone() throws Exception {
        mPhone.broadcast(new Intent("com.motorola.zap.ACTION_ZZ_CREATE")
                .putExtra("com.motorola.zap.EXTRA_ZZ_NAME", "Party").putExtra("com.motorola.zap.EXTRA_ZZ_PIN", CODE));
        assertTrue(zone().isActive());
        assertTrue(zone().isUserOwner());
        assertNotNull(zoneNotification());
    }

    /** The owner creates a zone; the guest nearby catches its invite, taps Join and types the code */
    private void createZoneAndJoin(String code) throws Exception {
        createZone();
        join(code);
    }

    private void join(String code) throws Exception {
        mPhone.use(mGuest);
        // The swipe down is the catch gesture that picks up the nearby zone invite.
        mPhone.swipeDown();
        Notification invite = null;
        // The last notification tagged "zz" wins; with none, invite stays null and the next line
        // fails.
        for (StatusBarNotification n : mPhone.notificationManager().getActiveNotifications()) {
            if ("zz".equals(n.getTag())) invite = n.getNotification();
        }
        assertEquals(mApp.getString(R.string.zap_zone_found), invite.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Party", invite.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The invite's first action is Join; it starts the code screen that enterCode fills.
        invite.actions[0].actionIntent.send();
        mPhone.enterCode(shadowOf(mApp).getNextStartedActivity(), code);
    }

    private static ZzState.ZzInfo zone() {
        return ZzState.getInstance().getInfo();
    }

    private Notification zoneNotification() {
        // The zone's own notification shares the invite's tag "zz", under id 0.
        return shadowOf(mPhone.notificationManager()).getNotification("zz", 0);
    }

    @Test
    public void aGuestNearbyJoinsWithTheCodeAndReceivesTheOwnersPhotoByPolling() throws Exception {
        createZoneAndJoin(CODE);
        assertTrue(zone().isActive());
        assertEquals(mOwner, zone().getOwner());
        assertFalse(zone().isUserOwner());
        assertNotNull(zoneNotification());
        String zzId = zone().getId();

        mPhone.use(mOwner);
        mPhone.share(mPhone.photo("IMG_Z.jpg"));
        // The test relies on row 0 being the share just made.
        ContentValues sent = mPhone.history().get(0);
        assertEquals("S", sent.getAsString("rcv_action"));
        assertEquals(zzId, sent.getAsString("rcv_zz_id"));

        mPhone.use(mGuest);
        // The guest gets the owner's photo only when it polls.
        mPhone.poll();
        File[] received = mPhone.received();
        assertEquals(1, received.length);
        assertTrue(received[0].length() > 0);
        ContentValues caught = mPhone.history().get(0);
        assertEquals("R", caught.getAsString("rcv_action"));
        assertEquals(mOwner, caught.getAsString("rcv_from"));
        // The same share id links the owner's send row to the guest's receive row.
        assertEquals(sent.getAsString("rcv_shareid"), caught.getAsString("rcv_shareid"));
        assertEquals(zzId, caught.getAsString("rcv_zz_id"));
        assertEquals(received[0].getPath(), caught.getAsString("rcv_file_path"));
    }

    @Test
    public void aWrongCodeIsRefused() throws Exception {
        createZoneAndJoin("1111");
        assertTrue(mPhone.messages().toString(), mPhone.said(R.string.toast_error_zz_joining_wrong_code));
        // A refused code leaves the guest with no zone and no zone notification.
        assertFalse(zone().isActive());
        assertNull(zoneNotification());
    }

    @Test
    public void leavingClearsTheZoneOnBothSidesAndTheGuestLearnsOfTheEnd() throws Exception {
        createZoneAndJoin(CODE);

        mPhone.use(mOwner);
        // On the owner's zone notification, action 0 is Leave; on the guest's invite it was Join.
        Notification.Action leave = zoneNotification().actions[0];
        assertEquals(mApp.getString(R.string.notif_button_leave_zz), leave.title.toString());
        leave.actionIntent.send();
        // The leave must finish before the owner's zone state is checked.
        mPhone.settle();
        assertFalse(zone().isActive());
        assertNull(zoneNotification());

        mPhone.use(mGuest);
        // The guest learns that the zone ended only through its next poll.
        mPhone.poll();
        assertFalse(zone().isActive());
        assertNull(zoneNotification());
        assertTrue(mPhone.messages().toString(), mPhone.said(R.string.toast_msg_zz_ended));
    }

    @Test
    public void syncZoneStateRestoresTheZoneAfterTheAppsStateIsCleared() throws Exception {
        createZone();
        String zzId = zone().getId();

        // After clearing, only the server still knows the zone; the sync broadcast rebuilds it
        // from there.
        mPhone.clearData();
        assertFalse(zone().isActive());
        mPhone.broadcast(new Intent("com.motorola.zap.ACTION_ZZ_SYNC_STATE"));
        assertTrue(zone().isActive());
        assertEquals(zzId, zone().getId());
        assertEquals("Party", zone().getName());
        assertEquals(CODE, zone().getPin());
        assertNotNull(zoneNotification());
        assertTrue(mPhone.messages().toString(), mPhone.said(R.string.toast_msg_zz_restarted));
    }

    private String zoneText() {
        return zoneNotification().extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    @Test
    public void theOwnerSharesTheInviteAgainWhereTheyAreNowAndAGuestMayNot() throws Exception {
        createZone();
        // the invite window ended, and its alarm updated the notification
        ZzState.getInstance().setLastInviteSentTime(System.currentTimeMillis() - S.ZZ_SHARED_INVITE_TIMEOUT.read() - 1);
        mPhone.broadcast(new Intent("com.motorola.zap.ACTION_ZZ_UPDATE"));
        assertEquals(mApp.getString(R.string.notif_msg_zz_active_text, "Party"), zoneText());

        mPhone.at(mPhone.lat + 0.05, mPhone.lng); // about 5.5 km from where the zone was created
        mPhone.broadcast(new Intent("com.motorola.zap.ACTION_ZZ_SHARE_INVITE"));
        assertEquals(mApp.getString(R.string.notif_msg_zz_invite_available_text, "Party"), zoneText());

        join(CODE); // a guest here catches the invite
        assertTrue(zone().isActive());
        // After join the guest is the current user, so sharing the invite again is refused.
        mPhone.broadcast(new Intent("com.motorola.zap.ACTION_ZZ_SHARE_INVITE"));
        assertTrue(mPhone.messages().toString(), mPhone.said(R.string.toast_error_zz_invite_sharing_not_allowed));
    }
}
