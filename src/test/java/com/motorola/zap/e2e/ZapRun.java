package com.motorola.zap.e2e;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.motorola.zap.ZapTestRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

/**
 * The start command (README "Run"), not part of the test suite: the app in its host, Robolectric,
 * as one user's phone, against the local Zap server (started unless one listens on 443).
 *   mvn -q test -Dtest=ZapRun -Dzap.account=alice@example.com \
 *       -Dzap.send="ACTION_GS_GALLERY_PHOTO_SHARED file:///path/photo.jpg"
 * zap.send is what the gesture framework or Gallery sends (GS_SWIPE_UP, GS_SWIPE_DOWN,
 * ACTION_GS_GALLERY_PHOTO_SHARED and its file URI, or any full action name); the job it starts
 * runs to its end. zap.location is the phone's "lat,lng". Then the launcher screen opens, and the
 * run prints what it shows, the notifications and the app's messages; the files received are
 * copied to <buildDir>/received.
 */
@RunWith(ZapTestRunner.class)
public class ZapRun {

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Phone phone = new Phone();
        phone.use(System.getProperty("zap.account", "alice@example.com"));
        // The location must be "lat,lng"; a value without a comma fails at at[1] before anything
        // runs.
        String[] at = System.getProperty("zap.location", "41.8885,-87.6354").split(",");
        phone.at(Double.parseDouble(at[0]), Double.parseDouble(at[1]));

        // With a limit of 2, the first word is the action and everything after it stays whole as
        // the file URI. An empty zap.send gives [""], so nothing is broadcast.
        String[] send = System.getProperty("zap.send", "").trim().split("\\s+", 2);
        if (!send[0].isEmpty()) {
            // A name with a dot is taken as complete. Otherwise, "GS_SWIPE_UP" becomes
            // "com.motorola.internal.intent.action.GS_SWIPE_UP" and
            // "ACTION_GS_GALLERY_PHOTO_SHARED" becomes
            // "com.motorola.gs.ACTION_GS_GALLERY_PHOTO_SHARED".
            String action = send[0].contains(".") ? send[0]
                    : (send[0].startsWith("GS_") ? "com.motorola.internal.intent.action." : "com.motorola.gs.") + send[0];
            Intent intent = new Intent(action);
            // The second word goes into the gallery extra whatever the action is.
            if (send.length > 1) intent.putExtra("com.motorola.gs.EXTRA_GS_GALLERY_PHOTO_SHARED", send[1]);
            phone.broadcast(intent);
        }

        // The activity comes from the manifest's launcher entry, so the run follows any change to
        // it.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity screen = Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
        // Work the screen started on creation finishes before anything is read.
        phone.settle();

        List<String> toasts = new ArrayList<>();
        for (Toast toast : shadowOf(app).getShownToasts()) {
            // Text-only toasts have no view and are skipped.
            if (toast.getView() != null) toasts.addAll(texts(toast.getView()));
        }
        File out = new File(System.getProperty("zap.buildDir", "target"), "received");
        List<String> received = new ArrayList<>();
        for (File f : phone.received()) {
            // The directory is made only when a file arrived, so a run with nothing received
            // leaves none.
            out.mkdirs();
            // Replacing lets repeated runs overwrite earlier copies of the same name instead of
            // failing.
            Files.copy(f.toPath(), new File(out, f.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
            received.add(new File(out, f.getName()) + " (" + f.length() + " bytes)");
        }
        print("Screen " + launch.getComponent().getShortClassName(), texts(screen.getWindow().getDecorView()));
        print("Notifications", phone.notifications());
        print("Messages", phone.messages());
        print("Toasts", toasts);
        print("Received", received);
    }

    /** The texts of the visible views, in order */
    private static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        // A view that is not VISIBLE hides its whole subtree, so its children are not walked.
        if (view.getVisibility() != View.VISIBLE) return texts;
        // Empty text views add nothing, so blank labels don't show as empty lines.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }

    private static void print(String title, List<String> lines) {
        System.out.println("== " + title + " ==");
        for (String line : lines) {
            System.out.println("  " + line);
        }
    }
}
