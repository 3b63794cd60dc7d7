package com.motorola.zap.e2e;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteOpenHelper;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.service.notification.StatusBarNotification;
import android.widget.TextView;

import com.motorola.zap.R;
import com.motorola.zap.S;
import com.motorola.zap.ZapTestRunner;
import com.motorola.zap.ZapTracker;
import com.motorola.zap.dialogs.PinInputActivity;
import com.motorola.zap.provider.DbOpenHelper;
import com.motorola.zap.provider.HistoryHandler;
import com.motorola.zap.util.MediaUtils;
import com.motorola.zap.zz.ZzPoller;
import com.motorola.zap.zz.ZzState;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowLooper;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

/**
 * The phone the app runs on, against the local Zap server, with what Robolectric does not do by
 * itself: the started services run, an account is set up as SetupActivity leaves it, a location
 * fix, and waiting until the app's work is done. Several users are several phones taking turns
 * on this one host: use(account) puts the current phone's data (preferences, databases,
 * notifications) aside and brings out the other's, as the server only tells users apart by account.
 */
public class Phone {

    /** Somewhere of its own for each phone set, so that the shares of other tests are out of reach */
    public final double lat;
    public final double lng;

    private final Application mApp = RuntimeEnvironment.getApplication();
    /**
     * A base-36 name of up to six characters, different for each Phone. Accounts and server data
     * of earlier tests therefore never match this test's.
     */
    private final String mRun = Integer.toString(new Random().nextInt(1 << 30), 36);
    private final Map<String, Map<String, ?>> mPrefs = new HashMap<>();
    private final Map<String, StatusBarNotification[]> mNotifications = new HashMap<>();
    private final Map<Class<?>, ServiceController<? extends Service>> mServices = new HashMap<>();
    private final List<String> mMessages = Collections.synchronizedList(new ArrayList<String>());
    private final ZapTracker.ZapListener mListener = mMessages::add;
    private final Set<Thread> mStuck = new HashSet<>();
    private String mAccount;
    private int mStartId;

    public Phone() throws Exception {
        LocalServer.start();
        Random random = new Random();
        // Latitude falls in [-60, 60) and longitude in [-170, 170), so small offsets such as
        // +0.05° stay valid coordinates.
        lat = random.nextDouble() * 120 - 60;
        lng = random.nextDouble() * 340 - 170;
        // threads that earlier tests left waiting in the app's code are not this phone's work
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            // Threads already in app code at this point are left out of appThreadsBusy, or settle
            // would wait for them until its timeout.
            if (inAppCode(t)) mStuck.add(t);
        }
        at(lat, lng);
    }

    /** An account name of this test only, e.g. "alice-k3x9@example.com" */
    public String user(String name) {
        return name + "-" + mRun + "@example.com";
    }

    /** The phone of this account (a new one the first time), set up and signed in */
    public void use(String account) throws Exception {
        // Using the current account again changes nothing.
        if (account.equals(mAccount)) return;
        if (mAccount != null) {
            // Lets the old account's work finish, so that nothing writes to its state after it is
            // put aside.
            settle();
            mPrefs.put(mAccount, new HashMap<>(prefs().getAll()));
            mNotifications.put(mAccount, notificationManager().getActiveNotifications());
            // Services must be stopped and databases closed before their folder is renamed.
            dropAppState();
            File databases = databases();
            // The current folder goes aside as "databases-<account>", and the other account's
            // folder comes back if it was set aside earlier. For an account never used, the second
            // rename does nothing and returns false.
            databases.renameTo(new File(databases + "-" + mAccount));
            new File(databases + "-" + account).renameTo(databases);
        }
        Map<String, ?> prefs = mPrefs.remove(account);
        // A first use gets the setup; a later one gets its saved preferences back.
        if (prefs == null) {
            setUp(account);
        } else {
            SharedPreferences.Editor editor = prefs().edit();
            for (Map.Entry<String, ?> e : prefs.entrySet()) {
                Object v = e.getValue();
                // Anything that is not one of these four types is written back as a String.
                if (v instanceof Boolean) editor.putBoolean(e.getKey(), (Boolean) v);
                else if (v instanceof Integer) editor.putInt(e.getKey(), (Integer) v);
                else if (v instanceof Long) editor.putLong(e.getKey(), (Long) v);
                else if (v instanceof Float) editor.putFloat(e.getKey(), (Float) v);
                else editor.putString(e.getKey(), (String) v);
            }
            // commit writes at once, so the values are in place before the app reads them.
            editor.commit();
        }
        for (StatusBarNotification n : mNotifications.getOrDefault(account, new StatusBarNotification[0])) {
            // Restored with their own tag and id, so the app can still replace or cancel them.
            notificationManager().notify(n.getTag(), n.getId(), n.getNotification());
        }
        mAccount = account;
        // dropAppState may have left a new tracker, so the listener is added to the current one.
        ZapTracker.getInstance().addListener(mListener);
        // alarms are the phone's own: its zone poller's, if it polls
        ZzPoller.getInstance().updateState();
        // The poller's update may schedule work; it runs here before the caller goes on.
        settle();
    }

    /** Settings > Apps > Zap > Clear data, then the first-run setup again */
    public void clearData() throws Exception {
        settle();
        dropAppState();
        for (File f : databases().listFiles()) {
            // The account stays in AccountManager, as on a device after Clear data.
            f.delete();
        }
        setUp(mAccount);
        ZapTracker.getInstance().addListener(mListener);
    }

    /** Services stopped, databases closed, singletons dropped, preferences and notifications cleared */
    private void dropAppState() throws Exception {
        // Destroyed services are built again on their next start.
        for (ServiceController<?> s : mServices.values()) s.destroy();
        mServices.clear();
        DbOpenHelper.getInstance().close();
        // Every database helper field of ZzState is closed through reflection, so that none keeps
        // the old files open across the rename.
        for (Field f : ZzState.class.getDeclaredFields()) {
            if (SQLiteOpenHelper.class.isAssignableFrom(f.getType())) {
                f.setAccessible(true);
                ((SQLiteOpenHelper) f.get(ZzState.getInstance())).close();
            }
        }
        // The runner's per-test reset drops the app's singletons.
        new ZapTestRunner.ZapTestLifecycle().afterTest(null);
        prefs().edit().clear().commit();
        notificationManager().cancelAll();
        mMessages.clear();
    }

    /** What SetupActivity leaves: a Google account chosen, the privacy terms agreed, setup done (and a setting) */
    private void setUp(String account) {
        AccountManager am = AccountManager.get(mApp);
        // AccountManager keeps its accounts across use(), so each account is added only once.
        if (!Arrays.asList(am.getAccounts()).contains(new Account(account, "com.google"))) {
            shadowOf(am).addAccount(new Account(account, "com.google"));
        }
        S.GOOGLE_ACCOUNT.write(account);
        S.FIRST_SWIPE.write(false);
        S.PRIVACY_AGREED.write(true);
        // and a setting the server may push: the location-update interval, which is also how long a
        // thread of ModalityHelper sleeps after the first action. Robolectric's SystemClock.sleep adds
        // it to the one clock at once, and again each time that thread gets ahead of the action: the
        // default 2 minutes would run MotoBlastService's 3-minute idle timer out before the job registers
        S.MODALITY_LOC_UPDATES_INTERVAL.write(1000L);
    }

    /** A fresh, accurate GPS and network fix */
    public void at(double latitude, double longitude) {
        ShadowLocationManager lm = shadowOf((LocationManager) mApp.getSystemService(Context.LOCATION_SERVICE));
        for (String provider : new String[] {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            Location fix = new Location(provider);
            fix.setLatitude(latitude);
            fix.setLongitude(longitude);
            // 10 m accuracy, with both the wall-clock time and the elapsed-realtime stamp set to
            // now, so the fix passes as fresh and accurate by either clock.
            fix.setAccuracy(10F);
            fix.setTime(System.currentTimeMillis());
            fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
            // A provider that is off would not hand out its last fix.
            lm.setProviderEnabled(provider, true);
            lm.setLastKnownLocation(provider, fix);
        }
    }

    /** Sends what the gesture framework, Gallery or a notification sends, and runs the job to its end */
    public void broadcast(Intent intent) throws Exception {
        mApp.sendBroadcast(intent);
        // The broadcast only queues the work; settle runs it.
        settle();
    }

    /** Gallery's answer to a two-finger swipe up on this photo */
    public void share(File photo) throws Exception {
        broadcast(new Intent("com.motorola.gs.ACTION_GS_GALLERY_PHOTO_SHARED")
                .putExtra("com.motorola.gs.EXTRA_GS_GALLERY_PHOTO_SHARED", Uri.fromFile(photo).toString()));
    }

    /** The Zap Zone poller's alarm goes off */
    public void poll() throws Exception {
        ShadowAlarmManager alarms = shadowOf((AlarmManager) mApp.getSystemService(Context.ALARM_SERVICE));
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            // The alarm is recognised by its pending intent's action. Only the first match fires.
            if ("com.motorola.zap.ACTION_ZZ_POLLING_ALARM".equals(shadowOf(alarm.operation).getSavedIntent().getAction())) {
                alarms.fireAlarm(alarm);
                settle();
                return;
            }
        }
        throw new AssertionError("The zone poller has no alarm set");
    }

    /** A two-finger swipe down */
    public void swipeDown() throws Exception {
        broadcast(new Intent("com.motorola.internal.intent.action.GS_SWIPE_DOWN"));
    }

    /** The user types a code into the PIN screen that the intent opens, and taps OK */
    public void enterCode(Intent pinScreen, String code) throws Exception {
        // setup() creates, starts and resumes the screen; the intent is what the app passed to it.
        ActivityController<PinInputActivity> screen = Robolectric.buildActivity(PinInputActivity.class, pinScreen).setup();
        ((TextView) screen.get().findViewById(R.id.pin_input_text)).setText(code);
        screen.get().findViewById(R.id.ok).performClick();
        settle();
    }

    /** A photo the camera took: a JPEG of its own in DCIM/Camera */
    public File photo(String name) throws Exception {
        BufferedImage image = new BufferedImage(160, 120, BufferedImage.TYPE_INT_RGB);
        Random random = new Random();
        // 200 random pixels make each photo's bytes differ. A catch is compared byte for byte, and
        // a repeat of the same photo within 2 s is ignored.
        for (int i = 0; i < 200; i++) {
            image.setRGB(random.nextInt(160), random.nextInt(120), random.nextInt());
        }
        File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera/" + name);
        // DCIM/Camera may not exist yet in a fresh sandbox.
        file.getParentFile().mkdirs();
        ImageIO.write(image, "jpg", file);
        return file;
    }

    /** The files in the received media folder */
    public File[] received() {
        File[] files = new File(MediaUtils.getReceivedMediaFolderPath()).listFiles();
        // listFiles returns null while the folder does not exist; that counts as no files.
        return files != null ? files : new File[0];
    }

    /** The history rows (newest first) */
    public List<ContentValues> history() {
        List<ContentValues> rows = new ArrayList<>();
        try (Cursor c = new HistoryHandler().getTimeline()) {
            while (c.moveToNext()) {
                ContentValues row = new ContentValues();
                DatabaseUtils.cursorRowToContentValues(c, row);
                rows.add(row);
            }
        }
        return rows;
    }

    /** The messages the app showed the user since this phone came out (toasts, in-app messages) */
    public List<String> messages() {
        // A synchronized list must be locked while it is copied. The listener may add to it from
        // the app's threads.
        synchronized (mMessages) {
            return new ArrayList<>(mMessages);
        }
    }

    public boolean said(int message, Object... args) {
        // Only an exact match of the formatted string counts.
        return messages().contains(mApp.getString(message, args));
    }

    /** The notifications shown, each "tag/id: title: text" */
    public List<String> notifications() {
        List<String> shown = new ArrayList<>();
        for (StatusBarNotification n : notificationManager().getActiveNotifications()) {
            shown.add(n.getTag() + "/" + n.getId() + ": " + n.getNotification().extras.getCharSequence(Notification.EXTRA_TITLE)
                    + ": " + n.getNotification().extras.getCharSequence(Notification.EXTRA_TEXT));
        }
        return shown;
    }

    public NotificationManager notificationManager() {
        return (NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private SharedPreferences prefs() {
        return mApp.getSharedPreferences("blast-pref", Context.MODE_PRIVATE);
    }

    private File databases() {
        return mApp.getDatabasePath("motozap.db").getParentFile();
    }

    /**
     * Runs the app until its work is done: the main looper (with its short delays, such as the
     * 300 ms before a dialog), the services it starts, and its background threads.
     */
    public void settle() throws Exception {
        // One 90 s deadline covers both rounds.
        long end = System.currentTimeMillis() + 90000;
        for (int round = 0; round < 2; round++) {
            // Quiet means five checks in a row, 20 ms apart, with nothing busy. Any busy check
            // starts the count again.
            for (int quiet = 0; quiet < 5; Thread.sleep(20)) {
                // Read before idling, since idling empties the queue.
                boolean busy = !shadowOf(Looper.getMainLooper()).isIdle();
                ShadowLooper.idleMainLooper();
                // The single | runs both calls every pass, so services start even when the looper
                // was busy.
                busy |= startServices() | appThreadsBusy();
                quiet = busy ? 0 : quiet + 1;
                assertTrue("The app's work did not end", System.currentTimeMillis() < end);
            }
            // Moves the clock 500 ms ahead so short delays such as the 300 ms before a dialog
            // fire. The second round then runs what they started.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        }
    }

    /** Runs the app until the condition holds, its background work left going (a download waiting for its media) */
    public void runUntil(BooleanSupplier condition) throws Exception {
        // Unlike settle, this does not wait for the background threads: they may stay busy the
        // whole time.
        for (long end = System.currentTimeMillis() + 60000; !condition.getAsBoolean(); Thread.sleep(20)) {
            ShadowLooper.idleMainLooper();
            startServices();
            assertTrue("The app did not get there", System.currentTimeMillis() < end);
        }
    }

    /** Robolectric only records startService(): the service is created once and given each intent */
    private boolean startServices() throws Exception {
        // A copy of the keys, as entries are removed during the loop.
        for (Class<?> type : new ArrayList<>(mServices.keySet())) {
            // A service that stopped itself is destroyed, so its next start creates it anew, as on
            // a device.
            if (shadowOf(mServices.get(type).get()).isStoppedBySelf()) {
                mServices.remove(type).destroy();
            }
        }
        boolean started = false;
        // Takes every start recorded since the last call, oldest first.
        for (Intent intent; (intent = shadowOf(mApp).getNextStartedService()) != null; started = true) {
            Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
            ServiceController<? extends Service> service = mServices.get(type);
            if (service == null) {
                service = Robolectric.buildService(type, intent).create();
                mServices.put(type, service);
            }
            // Start ids rise across all services and are never reused.
            service.withIntent(intent).startCommand(0, ++mStartId);
        }
        return started;
    }

    private boolean appThreadsBusy() {
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            // The current thread and those stuck from earlier tests never count.
            if (t != Thread.currentThread() && !mStuck.contains(t) && inAppCode(t)) return true;
        }
        return false;
    }

    private static boolean inAppCode(Thread t) {
        for (StackTraceElement frame : t.getStackTrace()) {
            String c = frame.getClassName();
            // Any app frame anywhere on the stack counts. Frames of the tests and the runner do
            // not, so a test's own task waiting on an app executor does not hold settle up.
            if (c.startsWith("com.motorola.zap.") && !c.startsWith("com.motorola.zap.e2e.")
                    && !c.startsWith("com.motorola.zap.ZapTestRunner")) return true;
        }
        return false;
    }
}
