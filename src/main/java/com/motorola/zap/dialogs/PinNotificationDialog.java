/*
 * A single posted runnable enforces the timeout: it is scheduled in onCreate, rescheduled on every
 * new intent, and removed in onDestroy so it cannot fire after the activity is gone.
 */
package com.motorola.zap.dialogs;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.motorola.zap.BlastConstants;
import com.motorola.zap.R;

/**
 * Dialog-style activity showing a PIN notification. Tapping the action text
 * opens {@link PinInputActivity}; tapping elsewhere or waiting for the timeout
 * closes it.
 */
public class PinNotificationDialog extends Activity {

    private static final String TAG = "MOTGS-PinNotifDialog";
    private static final boolean DBG = BlastConstants.IS_DEBUGGABLE;
    /**
     * 30 * 1000 ms, i.e. 30 seconds before the dialog closes itself.
     */
    private static long TIMEOUT = 30 * 1000;

    private final Handler mHandler = new Handler();
    /**
     * Kept in a field so removeCallbacks can target exactly this posted instance.
     */
    private final Runnable mFinishRunnable = new Runnable() {
        @Override
        public void run() {
            finish();
        }
    };

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        if (DBG)
            Log.d(TAG, "onCreate");

        setContentView(R.layout.pin_notification_dialog);
        // A tap on the top-level view closes the dialog without opening PIN input.
        View layout = findViewById(R.id.notification_dialog_top_view);
        layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        TextView pinActionText = (TextView) findViewById(R.id.pin_notification_action_text);
        pinActionText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(PinNotificationDialog.this, PinInputActivity.class);
                // NEW_TASK is set before startActivity launches PinInputActivity.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                // The notification closes right after handing off to the input screen.
                finish();
            }
        });

        mHandler.postDelayed(mFinishRunnable, TIMEOUT);
    }

    @Override
    protected void onDestroy() {
        mHandler.removeCallbacks(mFinishRunnable);
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        if (DBG)
            Log.d(TAG, "onNewIntent");
        // Removing before posting restarts the 30-second countdown from this intent instead of
        // stacking a second timer; the intent's contents are not read.
        mHandler.removeCallbacks(mFinishRunnable);
        mHandler.postDelayed(mFinishRunnable, TIMEOUT);
    }
}
