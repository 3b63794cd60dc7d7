/*
 * Settings screen backed by the "blast-pref" shared preferences, with an on/off switch placed in
 * the action bar. Listeners are attached in onResume and removed in onPause, so preference and
 * switch changes are handled only while the screen is in front. Each change, and each resume, ends
 * in refresh(), which syncs the switch and enables or disables the dependent preferences from the
 * feature flag. Turning the feature on registers the modality and may open the privacy fragment;
 * turning it off broadcasts a shut-down intent and unregisters the modality.
 */
package com.motorola.zap.ui;

import android.app.ActionBar;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.Switch;

import com.motorola.zap.AppConfig;
import com.motorola.zap.BlastConstants;
import com.motorola.zap.ModalityHelper;
import com.motorola.zap.R;
import com.motorola.zap.S;
import com.motorola.zap.UrlHelper;
import com.motorola.zap.instrumentation.CheckinManager;
import com.motorola.zap.zz.ZzHandler;

public class DroidBlastPreferenceFragment extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener, CompoundButton.OnCheckedChangeListener {

    private final static String PRIVACY_POLICY_KEY = "privacy-policy";

    private final static int PRIVACY_REQUEST_CODE = 3001;

    private Switch mFeatureSwitch;
    private Preference mSharePrivacy; // kept: it is off the screen while a zone is active

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before addPreferencesFromResource so the loaded preferences read and write this
        // named file.
        getPreferenceManager().setSharedPreferencesName("blast-pref");
        addPreferencesFromResource(R.xml.droid_blast_settings);

        PreferenceScreen screen = getPreferenceScreen();
        if(screen != null) {
            mSharePrivacy = screen.findPreference("sharePrivacy");
            // Remove Google analytics preference if not supported
            if(!CheckinManager.isGoogleCheckinSupported()) {
                // Removing by key here means later lookups of this key return null, which
                // setPreference tolerates.
                CheckBoxPreference sgaReports = (CheckBoxPreference) this.findPreference(S.SEND_GOOGLE_ANALYTICS_REPORTS.name);
                if(sgaReports != null) {
                    screen.removePreference(sgaReports);
                }
            }
            // The prototype section stays only on debuggable builds or when a Moto account is
            // present.
            if (!BlastConstants.IS_DEBUGGABLE && !AppConfig.hasMotoAccount()) {
                Preference prototypeSettings = findPreference("prototype");
                if (prototypeSettings != null && screen != null) {
                    screen.removePreference(prototypeSettings);
                }
            }

            // Checked before any listener is attached, so this initial setChecked triggers no
            // feature change.
            mFeatureSwitch = new Switch(getActivity());
            mFeatureSwitch.setChecked(S.FEATURE_ENABLED.read());

            // The mask limits the change to the show-custom bit; other display options are left as
            // they were.
            getActivity().getActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM, ActionBar.DISPLAY_SHOW_CUSTOM);
            getActivity().getActionBar().setCustomView(mFeatureSwitch, new ActionBar.LayoutParams(
                    ActionBar.LayoutParams.WRAP_CONTENT,
                    ActionBar.LayoutParams.WRAP_CONTENT,
                    Gravity.CENTER_VERTICAL | Gravity.END));
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        getActivity().getActionBar().setTitle(R.string.app_name);

        // Both listeners are attached only between onResume and onPause, matching the removal in
        // onPause.
        getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
        mFeatureSwitch.setOnCheckedChangeListener(this);
        if(getActivity().getActionBar().getCustomView() != null) {
            getActivity().getActionBar().getCustomView().setVisibility(View.VISIBLE);
        }
        if(mSharePrivacy != null){
          if(ZzHandler.getInstance().isZoneActive()) getPreferenceScreen().removePreference(mSharePrivacy);
          else getPreferenceScreen().addPreference(mSharePrivacy);
        }
        // Resyncs the switch and the enabled state from S in case the flag changed while the
        // screen was paused.
        refresh();
    }
    
    @Override
    public void onPause() {
        super.onPause();
        getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
        mFeatureSwitch.setOnCheckedChangeListener(null);
        if(getActivity().getActionBar().getCustomView() != null) {
            getActivity().getActionBar().getCustomView().setVisibility(View.INVISIBLE);
        }
    }

    private void refresh() {
        ListPreference listPref = (ListPreference) findPreference(S.USE_CONNECTION_TYPE.name);
        // Shows the selected entry's label as the summary.
        listPref.setSummary(listPref.getEntry());
        boolean enabled = S.FEATURE_ENABLED.read();

        // With the listener attached, this fires onCheckedChanged only when the stored flag
        // differs from the switch.
        mFeatureSwitch.setChecked(enabled);

        setPreference(S.CONTROL_ACCESS.name, enabled);
        setPreference(PRIVACY_POLICY_KEY, enabled);
        setPreference(S.SEND_GOOGLE_ANALYTICS_REPORTS.name, enabled);
        setPreference(S.USE_CONNECTION_TYPE.name, enabled);
        setPreference(S.RECEIVE_SELF_SHARE.name, enabled);

        setPreference(S.SERVER_HOST.name, enabled);

        setPreference(S.MODALITY_TYPE.name, enabled);
    }

    /**
     * Missing keys, such as a preference removed in onCreate, are silently skipped.
     */
    private void setPreference(String key, boolean enabled) {
        Preference preference = findPreference(key);
        if(preference != null) {
            preference.setEnabled(enabled);
        }
    }

    private void notifyFeatureDisabled() {
        Intent intent = new Intent("com.motorola.zap.ACTION_SHUT_DOWN");
        // The broadcast goes only to receivers that hold the given permission.
        getActivity().sendBroadcast(intent, "com.motorola.blast.permission.TRIGGER_BLAST_ACTION");
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        BlastSettings settings = BlastSettings.getInstance();

        if (S.USE_CONNECTION_TYPE.name.equals(key)) {
            ListPreference listPref = (ListPreference) findPreference(key);
            listPref.setSummary(listPref.getEntry());
            CheckinManager.getInstance().logWifiEnabledEvent(settings.isWifiOnlyEnabled());
        } else if(S.MODALITY_TYPE.name.equals(key)) {
            // Modality is unregistered now and re-registered three seconds later, and only if the
            // feature is still on when the delay ends.
            S.LAST_ACTION_TIME.write(0L);
            ModalityHelper.getInstance().requestUnregisterModality();
            // This Handler posts on the calling thread's looper.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (S.FEATURE_ENABLED.read()) {
                        ModalityHelper.getInstance().requestRegisterModality(true);
                    }
                }
            }, 3000);
        } else if (S.SERVER_HOST.name.equals(key)) {
            EditTextPreference et = (EditTextPreference) findPreference(key);
            String currentServerHost = et.getText();
            boolean changed = false;
            // Strips spaces and falls back to the default host when nothing is left, e.g. "my
            // host" becomes "myhost".
            if (currentServerHost != null && currentServerHost.contains(" ")) {
                currentServerHost = currentServerHost.replace(" ", "");
                changed = true;
            }
            if (TextUtils.isEmpty(currentServerHost)) {
                currentServerHost = UrlHelper.getDefaultServerHost();
                changed = true;
            }
            if (changed) {
                // Writing back changes the stored value and calls this listener again for the same
                // key; that second pass finds nothing to change, so it does not loop.
                et.setText(currentServerHost);
            }
        } else if (S.SEND_GOOGLE_ANALYTICS_REPORTS.name.equals(key)) {
            CheckinManager.getInstance().updateConfig();
        }

        refresh();
    }

    @Override
    public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
        String key = preference.getKey();
        // The privacy item is handled here and reported as consumed, so the default click handling
        // does not run for it.
        if (PRIVACY_POLICY_KEY.equals(key)) {
            showPrivacyFragment();
            return true;
        }
        return super.onPreferenceTreeClick(preferenceScreen, preference);
    }

    private void showPrivacyFragment() {
        FragmentManager fragmentManager = getFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();

        DroidBlastPrivacyFragment privacyFragment = new DroidBlastPrivacyFragment();
        // The target fragment and request code let the privacy fragment refer back to this screen.
        privacyFragment.setTargetFragment(this, PRIVACY_REQUEST_CODE);

        transaction.replace(android.R.id.content, privacyFragment);
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        // Adding to the back stack lets Back return to this settings screen instead of leaving it.
        transaction.addToBackStack(null);

        transaction.commit();
    }

    /**
     * If the switch was on and its listener is attached, unchecking it also runs
     * onCheckedChanged(false), which broadcasts the shut-down and unregisters modality.
     */
    public void handlePrivacyAgreementDisabled() {
        S.FEATURE_ENABLED.write(false);
        mFeatureSwitch.setChecked(false);
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Last action time is reset on every toggle, both on and off.
        S.FEATURE_ENABLED.write(isChecked);
        S.LAST_ACTION_TIME.write(0L);

        if(isChecked) {
            // The first time the feature is turned on, agreement is saved and the privacy screen
            // opens; registration goes ahead either way.
            if (!S.PRIVACY_AGREED.read()) {
                BlastSettings settings = BlastSettings.getInstance();
                settings.savePrivacyAgreed(true);
                showPrivacyFragment();
            }

            ModalityHelper.getInstance().requestRegisterModality(true);
        } else {
            notifyFeatureDisabled();
            ModalityHelper.getInstance().requestUnregisterModality();
        }

        CheckinManager.getInstance().logZapEnabledEvent(isChecked);

        refresh();
    }

}
