package com.motorola.zap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(ZapTestRunner.class)
public class CircleNotifierReceiverTest {

    @Test
    public void afterACrashTheCirclesWidgetIsToldZapIsIdleOnFullFeatureDevicesOnly() {
        Application app = RuntimeEnvironment.getApplication();
        // Without the system feature, the reset sends no broadcast at all.
        CircleNotifierReceiver.resetCircleWidget(app);
        assertTrue(shadowOf(app).getBroadcastIntents().isEmpty());

        // With the feature declared, exactly one state broadcast goes out, carrying 0. The -1
        // default would reveal a missing extra.
        shadowOf(app.getPackageManager()).setSystemFeature("com.motorola.zap", true);
        CircleNotifierReceiver.resetCircleWidget(app);

        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        assertEquals(1, sent.size());
        assertEquals("com.motorola.blast.BLAST_STATE_CHANGED_ACTION", sent.get(0).getAction());
        assertEquals(0, sent.get(0).getIntExtra("blast_state", -1));
    }
}
