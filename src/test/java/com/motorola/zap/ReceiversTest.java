package com.motorola.zap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.service.notification.StatusBarNotification;

import com.motorola.zap.ui.DroidBlastLauncher;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** Broadcasts the app answers and sends outside a zap: J14, J28, J30, J33, J35. */
@RunWith(ZapTestRunner.class)
public class ReceiversTest {

    private static final String BLAST_STATE_CHANGED = "com.motorola.blast.BLAST_STATE_CHANGED_ACTION";

    private Application mApp;
    private PackageManager mPm;

    @Before
    public void setUp() {
        mApp = RuntimeEnvironment.getApplication();
        mPm = mApp.getPackageManager();
    }

    private NotificationManager notificationManager() {
        return (NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * True if a notification with this id is among the active ones.
     */
    private boolean isShown(int id) {
        for (StatusBarNotification n : notificationManager().getActiveNotifications()) {
            if (n.getId() == id) return true;
        }
        return false;
    }

    /**
     * blast_state of every state-change broadcast sent so far, in sending order; -1 marks one
     * without the extra.
     */
    private List<Integer> blastStates() {
        List<Integer> states = new ArrayList<Integer>();
        for (Intent i : shadowOf(mApp).getBroadcastIntents()) {
            if (BLAST_STATE_CHANGED.equals(i.getAction())) states.add(i.getIntExtra("blast_state", -1));
        }
        return states;
    }

    /** J14: the tap on a failed download's notification (its broadcast) removes it. */
    @Test
    public void tappingATransferErrorNotificationDismissesIt() throws Exception {
        NotificationsHandler notifications = NotificationsHandler.getInstance();
        BlastTransaction download = new BlastTransaction(BlastTransaction.Type.RECEIVE);
        // The error notification is posted, and later cancelled, under this id.
        download.notifId = notifications.getNextNotificationId();
        notifications.showErrorReceivingMediaNotification(download);
        ShadowLooper.idleMainLooper();
        Notification shown = null;
        for (StatusBarNotification n : notificationManager().getActiveNotifications()) {
            if (n.getId() == download.notifId) shown = n.getNotification();
        }
        assertNotNull(shown);

        // Fires the content intent as a tap would, so its broadcast reaches the app's receiver.
        shown.contentIntent.send();
        ShadowLooper.idleMainLooper();
        // Polls at most 500 × 10 ms = 5 s, because the cancel happens off the main looper.
        for (int i = 0; i < 500 && isShown(download.notifId); i++) {
            Thread.sleep(10); // NotificationsHandler cancels it from a thread of its own
        }
        assertTrue(!isShown(download.notifId));
    }

    /** J28: after boot on a full-feature device, the launcher (version 50) and the settings entry are on. */
    @Test
    public void onAFullFeatureDeviceBootEnablesTheLauncherAndTheSettingsEntry() {
        ComponentName settingsEntry = new ComponentName(mApp, "com.motorola.zap.AliasDroidBlastSettingsActivity");
        // The first boot is without the feature, so the settings entry stays in its default state.
        mApp.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        ShadowLooper.idleMainLooper();
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DEFAULT, mPm.getComponentEnabledSetting(settingsEntry));

        shadowOf(mPm).setSystemFeature("com.motorola.zap", true);
        mApp.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        ShadowLooper.idleMainLooper();
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                mPm.getComponentEnabledSetting(new ComponentName(mApp, DroidBlastLauncher.class)));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, mPm.getComponentEnabledSetting(settingsEntry));
    }

    /** J30: a new modality is kept; soon after a zap and off Wi-Fi it also asks GPS for a fix. */
    @Test
    public void aModalityChangeIsKeptAndSoonAfterAZapOffWifiAsksGpsForAFix() {
        ShadowLocationManager location = shadowOf((LocationManager) mApp.getSystemService(Context.LOCATION_SERVICE));
        // GPS must be enabled, or no listener could be registered for it.
        location.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // The last zap was a minute ago, which counts as soon after one.
        S.LAST_ACTION_TIME.write(System.currentTimeMillis() - 60000L);

        mApp.sendBroadcast(new Intent("com.motorola.internal.intent.action.GS_MODALITY_CHANGE")
                .putExtra("com.motorola.internal.intent.action.GS_NEW_MODALITY", "MODALITY_WALKING"));
        ShadowLooper.idleMainLooper();
        assertEquals("MODALITY_WALKING", S.MODALITY_STATE.read());
        // A single GPS listener shows that exactly one fix request was made.
        assertEquals(1, location.getLocationUpdateListeners(LocationManager.GPS_PROVIDER).size());
    }

    /** J33: an upload tells the Circles widget sending, then sent while catchable, then idle. */
    @Test
    public void onAFullFeatureDeviceAnUploadBroadcastsSendingThenSentThenIdle() {
        shadowOf(mPm).setSystemFeature("com.motorola.zap", true);
        TransferState state = TransferState.getInstance();
        state.addSending(mApp);              // as AsyncUploaderTask starts the upload
        state.removeSending(mApp, 60000L);   // uploaded: catchable for the minute left

        // Runs the looper through the 60 s catchable window, so the delayed idle state gets sent.
        ShadowLooper.idleMainLooper(60, TimeUnit.SECONDS);
        // 1 is sending, 2 is sent and 0 is idle, in exactly that order and with nothing else.
        assertEquals(Arrays.asList(1, 2, 0), blastStates());
    }

    /**
     * J35: a crash clears the notifications and the Circles widget, then goes on to the handler
     * that was there before (on a phone, the one that kills the process; here a stand-in, so that
     * the test JVM lives on).
     */
    @Test
    public void aCrashClearsNotificationsAndTheWidgetThenGoesOnToTheDefaultHandler() throws Exception {
        shadowOf(mPm).setSystemFeature("com.motorola.zap", true);
        notificationManager().notify(7, new Notification());
        final List<Throwable> passedOn = new ArrayList<Throwable>();
        // Replaces App's saved previous handler by reflection, so the crash lands in the list and
        // the JVM goes on.
        Field next = App.class.getDeclaredField("mDefaultHandler");
        next.setAccessible(true);
        next.set(mApp, (Thread.UncaughtExceptionHandler) (thread, ex) -> passedOn.add(ex));

        RuntimeException crash = new RuntimeException("crash");
        // Calls the installed default handler directly on the test thread, as an uncaught
        // exception would.
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);
        assertEquals(0, notificationManager().getActiveNotifications().length);
        // Only the idle state reaches the widget.
        assertEquals(Arrays.asList(0), blastStates());
        // The very same throwable is passed on.
        assertSame(crash, passedOn.get(0));
    }
}
