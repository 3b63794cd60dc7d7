/*
 * Settings page that shows the privacy summary with a tappable policy link, together with a check
 * box bound to the stored agreement. Checking the box saves the agreement at once. Unchecking it
 * opens a confirmation dialog, and only the dialog's OK button withdraws the agreement, tells the
 * target preference fragment and sends the permission-guarded shut-down broadcast. Cancelling the
 * dialog puts the check back without saving. The static link helpers are shared with other screens
 * that inflate the same layout.
 */
package com.motorola.zap.ui;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.motorola.zap.CustomClickableSpan;
import com.motorola.zap.R;
import com.motorola.zap.S;
import com.motorola.zap.util.LogUtils;

/**
 * Privacy screen of the settings: what Zap does with your data, a link to the privacy policy and
 * the agreement check box. Withdrawing the agreement turns Zap off.
 */
public class DroidBlastPrivacyFragment extends Fragment implements CompoundButton.OnCheckedChangeListener {

    private static final String TAG = LogUtils.PREFIX + "PrivacyFragment";
    private static final boolean DBG = LogUtils.IS_DEBUGGABLE;

    private CheckBox mAgreement;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.privacy_fragment, container, false);
        setMoreInfoLink((TextView) view.findViewById(R.id.privacy_more_info));

        mAgreement = (CheckBox) view.findViewById(R.id.privacy_agreement);
        // Set before the listener is attached, so loading the stored value neither saves anything
        // nor opens the dialog.
        mAgreement.setChecked(S.PRIVACY_AGREED.read());
        mAgreement.setOnCheckedChangeListener(this);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        getActivity().getActionBar().setTitle(R.string.settings_privacy_policy);
    }

    /**
     * Shows text textId, whose %1$s is replaced by the text linkId linking to the web page urlId.
     * Also used by PrivacyPolicyActivity and ReportAbuseActivity.
     */
    static void setLinkText(TextView view, int textId, int linkId, int urlId) {
        Context context = view.getContext();
        String link = context.getString(linkId);
        String text = context.getString(textId, link);
        SpannableString spannable = new SpannableString(text);
        // The span covers the first place the link text occurs; for example, text "See Policy"
        // with link "Policy" gives start 4 and end 10.
        int start = text.indexOf(link);
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(context.getString(urlId)));
        spannable.setSpan(new CustomClickableSpan(context, intent), start, start + link.length(),
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        view.setText(spannable);
        // Without LinkMovementMethod the clickable span would not receive taps.
        view.setMovementMethod(LinkMovementMethod.getInstance());
    }

    static void setMoreInfoLink(TextView moreInfo) {
        setLinkText(moreInfo, R.string.settings_privacy_more_info,
                R.string.settings_privacy_more_info_link, R.string.privacy_url);
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (DBG) Log.d(TAG, "privacy agreement checked: " + isChecked);
        // Only checking saves at once; while the dialog is open after an uncheck, the stored
        // agreement is still true.
        if (isChecked) {
            BlastSettings.getInstance().savePrivacyAgreed(true);
        } else {
            showDisagreeDialog();
        }
    }

    private void showDisagreeDialog() {
        new AlertDialog.Builder(getActivity())
                .setTitle(R.string.settings_privacy_dialog_title)
                .setMessage(R.string.settings_privacy_dialog_message)
                .setPositiveButton(R.string.dialog_ok_button, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        disagree();
                    }
                })
                .setNegativeButton(R.string.dialog_cancel_button, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Cancelling, like pressing Back, goes through the cancel listener below,
                        // which checks the box again.
                        dialog.cancel();
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Kept the agreement: check the box again without saving anything
                        mAgreement.setOnCheckedChangeListener(null);
                        mAgreement.setChecked(true);
                        // Attached again so that a later uncheck opens the dialog once more.
                        mAgreement.setOnCheckedChangeListener(DroidBlastPrivacyFragment.this);
                    }
                })
                .show();
    }

    private void disagree() {
        BlastSettings.getInstance().savePrivacyAgreed(false);
        // Only a DroidBlastPreferenceFragment target is told; with no target or another kind of
        // fragment, only the saved setting and the broadcast take effect.
        Fragment target = getTargetFragment();
        if (target instanceof DroidBlastPreferenceFragment) {
            ((DroidBlastPreferenceFragment) target).handlePrivacyAgreementDisabled();
        }
        // The settings' switch listener is paused while this screen shows, so stop what runs
        // as the switch does when turned off
        getActivity().sendBroadcast(new Intent("com.motorola.zap.ACTION_SHUT_DOWN"),
                "com.motorola.blast.permission.TRIGGER_BLAST_ACTION");
    }
}
