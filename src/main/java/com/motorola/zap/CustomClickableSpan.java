package com.motorola.zap;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

/**
 * Link span with no underline and a normal typeface that starts either an action intent or a
 * supplied Intent.
 */
public class CustomClickableSpan extends ClickableSpan {

    private Context mContext;
    private String mAction;
    private Intent mIntent;

    public CustomClickableSpan(Context context, String action) {
        mContext = context;
        mAction = action;
    }

    public CustomClickableSpan(Context context, Intent intent) {
        mContext = context;
        mIntent = intent;
    }

    @Override
    public void updateDrawState(TextPaint ds) {
        super.updateDrawState(ds);
        ds.setUnderlineText(false);
        ds.setTypeface(Typeface.create(ds.getTypeface(), Typeface.NORMAL));
    }

    @Override
    public void onClick(View widget) {

        try {
            // The action wins when set; the Intent constructor leaves mAction null. Any failure to
            // start the activity is swallowed.
            if (mAction != null) {
                mContext.startActivity(new Intent(mAction));
            } else {
                mContext.startActivity(mIntent);
            }
        } catch (Exception e) {
            // do nothing
        }
    }
}
