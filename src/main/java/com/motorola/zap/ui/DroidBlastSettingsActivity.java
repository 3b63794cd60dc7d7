package com.motorola.zap.ui;

import android.app.Activity;
import android.app.FragmentManager;
import android.os.Bundle;

/**
 * Zap settings screen. Hosts DroidBlastPreferenceFragment in android.R.id.content, which the
 * privacy screen replaces (on the back stack), and gives it the action bar for its on/off switch.
 */
public class DroidBlastSettingsActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FragmentManager fm = getFragmentManager();

        if (fm.findFragmentById(android.R.id.content) == null) {
            fm.beginTransaction().add(android.R.id.content, new DroidBlastPreferenceFragment()).commit();
        }
    }
}
