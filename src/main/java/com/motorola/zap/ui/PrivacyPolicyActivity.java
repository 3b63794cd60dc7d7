package com.motorola.zap.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.motorola.zap.R;

/**
 * Shows the privacy policy (summary and link to the full text), read only: the agreement itself
 * is given on the setup screen that opens this one.
 */
public class PrivacyPolicyActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.privacy_fragment);
        DroidBlastPrivacyFragment.setMoreInfoLink((TextView) findViewById(R.id.privacy_more_info));
        findViewById(R.id.privacy_agreement).setVisibility(View.GONE);
    }
}
