/*
 * Collects a PIN and sends it one of two ways, chosen by the invite uid extra of the launching
 * intent, which reads as -1 when missing. With no uid it broadcasts the PIN under a permission;
 * with a uid it passes the PIN to ZzHandler's joinZone together with a ZzJoinUiHandler for that
 * uid. The OK button is enabled only while the text is at least getMinPinSize() long, and both OK
 * and the keyboard Done action go through handleInput, which always finishes the activity.
 */
package com.motorola.zap.dialogs;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.TextView;

import com.motorola.zap.R;
import com.motorola.zap.S;
import com.motorola.zap.zz.ZzHandler;
import com.motorola.zap.zz.ui.ZzJoinUiHandler;

public class PinInputActivity extends Activity {

    /**
     * -1 means no invite uid was supplied.
     */
    private int mZzInviteUid;

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        int uid = intent.getIntExtra("com.motorola.zap.EXTRA_ZZ_INVITE_UID", -1);
        // The view is rebuilt only when the uid changes, so a repeated intent for the same uid
        // keeps what the user has already typed.
        if (uid != mZzInviteUid) {
            mZzInviteUid = uid;
            initContentView();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mZzInviteUid = getIntent().getIntExtra("com.motorola.zap.EXTRA_ZZ_INVITE_UID", -1);

        initContentView();
    }

    private void initContentView() {
        if (mZzInviteUid == -1) {
            setContentView(R.layout.number_pin_input_dialog);
        } else {
            setContentView(R.layout.number_pin_input_dialog);
        }

        // Asks for the soft keyboard to be visible when the window opens.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        Button cancel = (Button) findViewById(R.id.cancel);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        final TextView pinText = (TextView) findViewById(R.id.pin_input_text);
        final Button ok = (Button) findViewById(R.id.ok);
        // OK starts disabled; afterTextChanged enables it once the length reaches the minimum.
        ok.setEnabled(false);
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleInput(pinText);
            }
        });

        pinText.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // With an invite uid the minimum is 1, so typing one character enables OK; without
                // one, the value read from S.PIN_SIZE applies.
                if (s.length() < getMinPinSize()) {
                    ok.setEnabled(false);
                } else {
                    ok.setEnabled(true);
                }
            }
        });

        pinText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView t, int actionId, KeyEvent event) {
                // Done submits only when the text is long enough; otherwise returning false leaves
                // the action to default handling.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    if (t.getText().length() >= getMinPinSize()) {
                        handleInput(t);
                        return true;
                    }
                }
                return false;
            }
        });
    }

    private int getMinPinSize() {
        // The minimum depends on the uid, so it is read each time rather than stored.
        return mZzInviteUid == -1 ? S.PIN_SIZE.read() : 1;
    }

    private void handleInput(TextView pinText) {
        final String pin = pinText.getText().toString();
        if (mZzInviteUid != -1) {
            // The typed PIN goes to the join call unchanged; no length or content check happens
            // here beyond the minimum.
            ZzHandler.getInstance().joinZone(new ZzJoinUiHandler(mZzInviteUid), mZzInviteUid, pin);
        } else {
            final Intent intent = new Intent("com.motorola.gs.ACTION_PIN_INPUT");
            intent.putExtra("com.motorola.gs.EXTRA_PIN", pin);
            // Sent alongside the PIN as a fixed true flag.
            intent.putExtra("com.motorola.gs.EXTRA_RECOVER_USER_ACTION_INTENT", true);
            sendBroadcast(intent, "com.motorola.blast.permission.TRIGGER_BLAST_ACTION");

        }
        // Reached on both paths, so the screen closes after every submission.
        finish();
    }

}
