/*
 * Launches TutorialActivity when AppConfig.supportsFullFeature() holds, passing on the
 * droidblast.mediashared string extra; otherwise it ignores the broadcast.
 */
package com.motorola.zap;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.motorola.zap.ui.tutorial.TutorialActivity;

public class MotoBlastTutorialReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {

        if (AppConfig.supportsFullFeature()) {
            // start the tutorial activity, passing on the shared media
            Intent intentActivity = new Intent(App.getContext(), TutorialActivity.class);
            String filePath = intent.getStringExtra("droidblast.mediashared");
            intentActivity.putExtra("droidblast.mediashared", filePath);
            // A receiver's context is not an activity, so Android needs FLAG_ACTIVITY_NEW_TASK to
            // start an activity from it.
            intentActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intentActivity);
        }

    }
}
