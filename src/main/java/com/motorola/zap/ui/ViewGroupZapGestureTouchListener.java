package com.motorola.zap.ui;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;

import com.motorola.zap.ZapGestureTouchListener;

/**
 * Zap gesture detection for a plain ViewGroup (no list view). A view only keeps receiving the
 * moves and the second finger of a gesture if it takes the first touch, so this listener
 * claims ACTION_DOWN, which the base class leaves to the list view it works with.
 */
public class ViewGroupZapGestureTouchListener extends ZapGestureTouchListener {

    public ViewGroupZapGestureTouchListener(Context context) {
        super(context);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        boolean handled = super.onTouch(v, event);
        return handled || event.getActionMasked() == MotionEvent.ACTION_DOWN;
    }
}
