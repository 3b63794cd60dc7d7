/*
 * Shows a list of abuse types with Submit and Cancel buttons. Submit maps the checked radio button
 * to a BlastAbuseType and broadcasts it along with every extra of the intent that started this
 * screen. Either button then closes the screen.
 */
package com.motorola.zap.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.motorola.zap.BlastConstants.BlastAbuseType;
import com.motorola.zap.R;
import com.motorola.zap.util.LogUtils;

/**
 * Lets the user report a received item as abusive (ZapUtils.reportImage). Submit hands the
 * report, with the chosen abuse type, to MotoBlastService through ACTION_REPORT_ABUSE.
 */
public class ReportAbuseActivity extends Activity implements View.OnClickListener {

    private static final String TAG = LogUtils.PREFIX + "ReportAbuse";
    private static final boolean DBG = LogUtils.IS_DEBUGGABLE;

    /**
     * Radio group of abuse types; it is read only when Submit is pressed.
     */
    private RadioGroup mTypes;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.report_abuse);

        DroidBlastPrivacyFragment.setLinkText((TextView) findViewById(R.id.report_abuse_learn_more),
                R.string.report_abuse_learn_more, R.string.learn_more, R.string.learnmore_link);

        mTypes = (RadioGroup) findViewById(R.id.report_abuse_types_radio_group);
        findViewById(R.id.submit).setOnClickListener(this);
        findViewById(R.id.cancel).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.submit) {
            // When nothing is checked the id is -1, which falls to the default case and reports
            // UNKNOWN.
            BlastAbuseType type = getAbuseType(mTypes.getCheckedRadioButtonId());
            if (DBG) Log.d(TAG, "report abuse: " + type.humanReadable());
            Intent report = new Intent("com.motorola.gs.ACTION_REPORT_ABUSE");
            // Copies all extras of the starting intent, so whatever identifies the reported item
            // reaches the receiver unchanged.
            report.putExtras(getIntent());
            // Sent as the enum's ordinal, so the receiver decodes it by position; reordering the
            // BlastAbuseType constants changes what is reported.
            report.putExtra("com.motorola.gs.EXTRA_ABUSE_TYPE", type.ordinal());
            // Only receivers holding this permission get the broadcast.
            sendBroadcast(report, "com.motorola.blast.permission.TRIGGER_BLAST_ACTION");
        }
        // Also runs for Cancel, so any click closes the screen.
        finish();
    }

    private static BlastAbuseType getAbuseType(int radioId) {
        switch (radioId) {
            case R.id.report_abuse_type_spam:
                return BlastAbuseType.SPAM;
            case R.id.report_abuse_type_pornography:
                return BlastAbuseType.PORNOGRAPHY;
            case R.id.report_abuse_type_violence:
                return BlastAbuseType.VIOLENCE;
            case R.id.report_abuse_type_harassment:
                return BlastAbuseType.HARASSMENT;
            case R.id.report_abuse_type_copyrighted:
                return BlastAbuseType.COPYRIGHTED;
            default:
                return BlastAbuseType.UNKNOWN;
        }
    }
}
