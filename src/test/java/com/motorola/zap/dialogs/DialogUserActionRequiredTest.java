package com.motorola.zap.dialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.provider.Settings;
import android.widget.TextView;

import com.motorola.zap.NotificationsHandler;
import com.motorola.zap.ZapTestRunner;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;

@RunWith(ZapTestRunner.class)
public class DialogUserActionRequiredTest {

    private Application mApp;

    @Before
    public void setUp() throws Exception {
        mApp = RuntimeEnvironment.getApplication();
    }

    @Test
    public void stoppingASlowUploadSendsItsCancelIntent() {
        Intent cancel = new Intent("com.motorola.gs.ACTION_CANCEL_UPLOAD");
        cancel.putExtra("com.motorola.gs.EXTRA_TRANSACTION_UID", 42L);
        // 6 is the estimate in minutes, and it must appear in the message as "6 minutes".
        NotificationsHandler.getInstance().showSendEstimateTooLongActionDialog(cancel, 6, "image/jpeg");
        ActivityController<DialogUserActionRequired> dialog = startDialog();

        AlertDialog alert = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(((TextView) alert.findViewById(android.R.id.message)).getText().toString().contains("6 minutes"));
        // Stopping broadcasts the cancel intent with its uid unchanged and finishes the activity.
        alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();

        Intent sent = lastBroadcast();
        assertEquals("com.motorola.gs.ACTION_CANCEL_UPLOAD", sent.getAction());
        assertEquals(42L, sent.getLongExtra("com.motorola.gs.EXTRA_TRANSACTION_UID", 0));
        assertTrue(dialog.get().isFinishing());
    }

    @Test
    public void theDialogClosesWhenTheTransferEnds() {
        NotificationsHandler.getInstance().showReceivingNotReadyActionDialog(
                new Intent("com.motorola.gs.ACTION_CANCEL_DOWNLOAD"));
        ActivityController<DialogUserActionRequired> dialog = startDialog();
        // Before the transfer ends, the dialog must still be running.
        assertFalse(dialog.get().isFinishing());

        // Dismissing through the handler must finish the dialog that is already open.
        NotificationsHandler.getInstance().dismissUserActionDialogs();
        ShadowLooper.idleMainLooper();

        assertTrue(dialog.get().isFinishing());
    }

    @Test
    public void aSwipeDownIsSentAgainOnceLocationIsTurnedOn() {
        ShadowLocationManager locationManager = shadowOf((LocationManager) mApp.getSystemService(Context.LOCATION_SERVICE));
        // Both providers are off, so location really is unavailable when the dialog opens.
        locationManager.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        locationManager.setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        NotificationsHandler.getInstance().showEnableLocationDialog(
                new Intent("com.motorola.internal.intent.action.GS_SWIPE_DOWN"));
        ActivityController<DialogUserActionRequired> dialog = startDialog();

        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS,
                shadowOf(mApp).getNextStartedActivity().getAction());
        dialog.pause().stop();
        assertFalse(dialog.get().isFinishing());

        // back without turning it on: the dialog asks again
        dialog.restart().resume();
        assertTrue(ShadowAlertDialog.getLatestDialog().isShowing());
        dialog.pause().stop();

        // One enabled provider is enough: on return the swipe is broadcast again, flagged as
        // recovered, and the dialog closes.
        locationManager.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        dialog.restart().resume();

        Intent sent = lastBroadcast();
        assertEquals("com.motorola.internal.intent.action.GS_SWIPE_DOWN", sent.getAction());
        assertTrue(sent.getBooleanExtra("com.motorola.gs.EXTRA_RECOVER_USER_ACTION_INTENT", false));
        assertTrue(dialog.get().isFinishing());
    }

    /** Starts the dialog activity the way NotificationsHandler asked for it. */
    private ActivityController<DialogUserActionRequired> startDialog() {
        // Runs main-looper work due within 300 ms, by which time the start request has been made.
        ShadowLooper.idleMainLooper(300, java.util.concurrent.TimeUnit.MILLISECONDS);
        Intent intent = shadowOf(mApp).getNextStartedActivity();
        assertNotNull(intent);
        assertEquals(DialogUserActionRequired.class.getName(), intent.getComponent().getClassName());
        // setup runs the lifecycle through resume, so the dialog is showing when this returns.
        return Robolectric.buildActivity(DialogUserActionRequired.class, intent).setup();
    }

    /**
     * The most recent broadcast; it throws IndexOutOfBoundsException if none was sent.
     */
    private Intent lastBroadcast() {
        List<Intent> sent = shadowOf(mApp).getBroadcastIntents();
        return sent.get(sent.size() - 1);
    }
}
