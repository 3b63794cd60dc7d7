package com.motorola.zap.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.preference.ListPreference;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import com.motorola.zap.BlastConstants.BlastAbuseType;
import com.motorola.zap.R;
import com.motorola.zap.S;
import com.motorola.zap.ZapTestRunner;
import com.motorola.zap.dialogs.SetupActivity;
import com.motorola.zap.ui.tutorial.TutorialActivity;
import com.motorola.zap.util.ZapUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;

/** Settings, privacy, privacy policy, report abuse and gesture tutorial screens (J6, J12, J15, J29). */
@RunWith(ZapTestRunner.class)
public class OtherScreensTest {

    /**
     * Action of the service start that turning Zap off must produce; both tests check it after
     * clearing earlier starts.
     */
    private static final String SHUT_DOWN = "com.motorola.zap.ACTION_SHUT_DOWN";

    private Application mApp;
    private ShadowApplication mShadowApp;

    @Before
    public void setUp() {
        mApp = RuntimeEnvironment.getApplication();
        mShadowApp = shadowOf(mApp);
    }

    /**
     * The settings activity puts its preference fragment in android.R.id.content; the cast fails
     * if another fragment has replaced it there.
     */
    private static DroidBlastPreferenceFragment preferences(DroidBlastSettingsActivity activity) {
        return (DroidBlastPreferenceFragment) activity.getFragmentManager().findFragmentById(android.R.id.content);
    }

    /** J15: Wi-Fi only chosen in its list is saved; the action-bar switch turned off shuts Zap down. */
    @Test
    public void settingsSaveWifiOnlyAndSwitchOffShutsDown() {
        DroidBlastSettingsActivity activity = Robolectric.buildActivity(DroidBlastSettingsActivity.class).setup().get();
        DroidBlastPreferenceFragment prefs = preferences(activity);

        ListPreference connection = (ListPreference) prefs.findPreference("useConnectionType");
        connection.performClick(prefs.getPreferenceScreen());
        // The constant serves as both list position and item id, so it must equal the index of the
        // Wi-Fi only entry, whose saved value is "1".
        int wifiOnly = BlastSettings.DATA_CONNECTION_WIFI_ONLY;
        AlertDialog choices = ShadowAlertDialog.getLatestAlertDialog();
        choices.getListView().performItemClick(null, wifiOnly, wifiOnly);
        choices.dismiss(); // ListPreference posts it on the dialog's window, which Robolectric doesn't run
        // Runs what the click and dismiss posted, so the choice is written before it is read.
        ShadowLooper.idleMainLooper();
        assertEquals("1", S.USE_CONNECTION_TYPE.read());
        assertTrue(BlastSettings.getInstance().isWifiOnlyEnabled());
        assertEquals("Wi-Fi only", connection.getSummary());

        Switch feature = (Switch) activity.getActionBar().getCustomView();
        assertTrue(feature.isChecked());
        // Clears earlier starts so the next started service can only come from switching off.
        mShadowApp.clearStartedServices();
        feature.performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(S.FEATURE_ENABLED.read());
        // The connection choice is disabled while the feature is off.
        assertFalse(connection.isEnabled());
        // MotoBlastActionsReceiver got the broadcast and shuts the service down
        assertEquals(SHUT_DOWN, mShadowApp.getNextStartedService().getAction());
    }

    /** J15: withdrawing the privacy agreement turns Zap off once confirmed; cancelling keeps it. */
    @Test
    public void privacyUncheckedTurnsFeatureOffOnceConfirmed() {
        // Written before the activity is built so the agreement box starts checked.
        S.PRIVACY_AGREED.write(true);
        DroidBlastSettingsActivity activity = Robolectric.buildActivity(DroidBlastSettingsActivity.class).setup().get();
        DroidBlastPreferenceFragment prefs = preferences(activity);
        prefs.findPreference("privacy-policy").performClick(prefs.getPreferenceScreen());
        FragmentManager fm = activity.getFragmentManager();
        // The click commits a fragment transaction that runs later; without executing it,
        // android.R.id.content still holds the preference fragment.
        fm.executePendingTransactions();
        DroidBlastPrivacyFragment privacy = (DroidBlastPrivacyFragment) fm.findFragmentById(android.R.id.content);
        CheckBox agreement = (CheckBox) privacy.getView().findViewById(R.id.privacy_agreement);
        assertTrue(agreement.isChecked());

        agreement.performClick();
        // Cancel must put the tick back and leave both settings on.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(agreement.isChecked());
        assertTrue(S.PRIVACY_AGREED.read());
        assertTrue(S.FEATURE_ENABLED.read());

        // Only the confirmed withdrawal below may start the service.
        mShadowApp.clearStartedServices();
        agreement.performClick();
        ShadowLooper.idleMainLooper();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(S.PRIVACY_AGREED.read());
        assertFalse(S.FEATURE_ENABLED.read());
        assertEquals(SHUT_DOWN, mShadowApp.getNextStartedService().getAction());

        // Back on the settings list, its action-bar switch must show the feature turned off from
        // the privacy screen.
        activity.onBackPressed();
        ShadowLooper.idleMainLooper();
        assertFalse(((Switch) activity.getActionBar().getCustomView()).isChecked());
    }

    /** J6: the setup screen's "view details" shows the policy, without the settings' agreement box. */
    @Test
    public void setupViewDetailsShowsPrivacyPolicy() {
        SetupActivity setup = Robolectric.buildActivity(SetupActivity.class).setup().get();
        setup.findViewById(R.id.view_details).performClick();
        Intent started = mShadowApp.getNextStartedActivity();
        assertEquals(PrivacyPolicyActivity.class.getName(), started.getComponent().getClassName());

        PrivacyPolicyActivity policy = Robolectric.buildActivity(PrivacyPolicyActivity.class, started).setup().get();
        // The policy layout has the agreement box too, but it is hidden here.
        assertEquals(View.GONE, policy.findViewById(R.id.privacy_agreement).getVisibility());
        String moreInfo = ((TextView) policy.findViewById(R.id.privacy_more_info)).getText().toString();
        // The text is passed as the failure message so a mismatch shows what was displayed.
        assertTrue(moreInfo, moreInfo.contains(policy.getString(R.string.settings_privacy_more_info_link)));
    }

    /** J12: a report reaches MotoBlastService with the item's extras and the chosen type; Cancel sends none. */
    @Test
    public void reportAbuseSendsChosenType() {
        // The arguments land in the extras checked below: sender as EXTRA_FROM_ID, path as
        // EXTRA_REPORT_FILE_PATH, share id as EXTRA_SERVER_SHARE_ID.
        ZapUtils.reportImage(mApp, "sender@example.com", "/sdcard/Droid Zap/zap.jpg", "share-42");
        Intent started = mShadowApp.getNextStartedActivity();
        assertEquals(ReportAbuseActivity.class.getName(), started.getComponent().getClassName());

        // The same intent builds two screens, one cancelled and one submitted; clearing first
        // makes the null check about Cancel alone.
        mShadowApp.clearStartedServices();
        ReportAbuseActivity cancelled = Robolectric.buildActivity(ReportAbuseActivity.class, started).setup().get();
        cancelled.findViewById(R.id.cancel).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(cancelled.isFinishing());
        assertNull(mShadowApp.getNextStartedService());

        ReportAbuseActivity report = Robolectric.buildActivity(ReportAbuseActivity.class, started).setup().get();
        report.findViewById(R.id.report_abuse_type_violence).performClick();
        report.findViewById(R.id.submit).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(report.isFinishing());
        Intent service = mShadowApp.getNextStartedService();
        assertEquals("com.motorola.gs.ACTION_REPORT_ABUSE", service.getAction());
        // The type travels as the enum's ordinal, so reordering BlastAbuseType changes the number
        // sent.
        assertEquals(BlastAbuseType.VIOLENCE.ordinal(), service.getIntExtra("com.motorola.gs.EXTRA_ABUSE_TYPE", -1));
        assertEquals("share-42", service.getStringExtra("com.motorola.gs.EXTRA_SERVER_SHARE_ID"));
        assertEquals("sender@example.com", service.getStringExtra("com.motorola.gs.EXTRA_FROM_ID"));
        assertEquals("/sdcard/Droid Zap/zap.jpg", service.getStringExtra("com.motorola.gs.EXTRA_REPORT_FILE_PATH"));
    }

    /** J29: the tutorial broadcast opens the tutorial on full-feature devices only, the shared media as sample. */
    @Test
    public void tutorialOpensFromReceiverOnFullFeatureDevice() throws Exception {
        // An 8 by 6 JPEG; its width of 8 later shows the tutorial used this file as the sample.
        File media = new File(mApp.getCacheDir(), "shared.jpg");
        FileOutputStream out = new FileOutputStream(media);
        Bitmap.createBitmap(8, 6, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        out.close();
        // the gesture service that sends it holds the receiver's permission
        mShadowApp.grantPermissions("com.motorola.blast.permission.TRIGGER_BLAST_TUTORIAL");
        Intent trigger = new Intent("com.motorola.internal.intent.action.GS_TUTORIAL")
                .putExtra("droidblast.mediashared", media.getPath());

        // Without the system feature the broadcast must open nothing.
        mApp.sendBroadcast(trigger);
        ShadowLooper.idleMainLooper();
        assertNull(mShadowApp.getNextStartedActivity());

        shadowOf(mApp.getPackageManager()).setSystemFeature("com.motorola.zap", true);
        mApp.sendBroadcast(trigger);
        ShadowLooper.idleMainLooper();
        Intent started = mShadowApp.getNextStartedActivity();
        assertEquals(TutorialActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(media.getPath(), started.getStringExtra("droidblast.mediashared"));

        TutorialActivity tutorial = Robolectric.buildActivity(TutorialActivity.class, started).setup().get();
        ImageView sample = (ImageView) tutorial.findViewById(R.id.image_view);
        assertEquals(8, ((BitmapDrawable) sample.getDrawable()).getBitmap().getWidth());
        View next = tutorial.findViewById(R.id.ok);
        // Two taps reach the third step, where zap_image_3 shows and the sample hides; the third
        // tap closes the tutorial.
        next.performClick();
        next.performClick();
        assertEquals(View.VISIBLE, tutorial.findViewById(R.id.zap_image_3).getVisibility());
        assertEquals(View.GONE, sample.getVisibility());
        assertFalse(tutorial.isFinishing());
        next.performClick();
        assertTrue(tutorial.isFinishing());
    }
}
