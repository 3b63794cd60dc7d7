package com.motorola.zap.dialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.widget.Button;
import android.widget.TextView;

import com.motorola.zap.R;
import com.motorola.zap.ZapTestRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(ZapTestRunner.class)
public class PinInputActivityTest {

    @Test
    public void aFullCodeCatchesTheLockedZapWithIt() {
        // The screen is built with no intent, as opened from the app, not from a notification.
        PinInputActivity activity = Robolectric.buildActivity(PinInputActivity.class).setup().get();
        TextView pin = (TextView) activity.findViewById(R.id.pin_input_text);
        Button ok = (Button) activity.findViewById(R.id.ok);

        // The test holds that two digits leave OK disabled and four enable it.
        pin.setText("12");
        assertFalse(ok.isEnabled());
        pin.setText("1234");
        assertTrue(ok.isEnabled());
        ok.performClick();

        List<Intent> sent = shadowOf((Application) RuntimeEnvironment.getApplication()).getBroadcastIntents();
        // The last broadcast is the one OK sent; others may have gone out before it.
        Intent input = sent.get(sent.size() - 1);
        assertEquals("com.motorola.gs.ACTION_PIN_INPUT", input.getAction());
        assertEquals("1234", input.getStringExtra("com.motorola.gs.EXTRA_PIN"));
        // OK also closes the screen once the code has gone out.
        assertTrue(activity.isFinishing());
    }
}
