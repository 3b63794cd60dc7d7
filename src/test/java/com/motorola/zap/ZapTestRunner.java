package com.motorola.zap;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.Signature;
import android.os.Environment;
import android.os.Message;

import com.motorola.zap.zz.ZzHandler;
import com.motorola.zap.zz.ui.ZzUiHandler;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.DefaultTestLifecycle;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.TestLifecycle;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

/**
 * Robolectric runner for the app's tests: httpclient 4.5's own org.apache.http classes serve,
 * not the old ones inside android-all, so that DefaultHttpClient reaches HTTPS servers.
 */
public class ZapTestRunner extends RobolectricTestRunner {

    /** The app's singletons: each test gets new ones, bound to its own application. */
    private static final String[] SINGLETONS = {
        "ui.BlastSettings", "provider.DbOpenHelper", "auth.AuthManager", "AbuseActionHandler",
        "ModalityHelper", "ZapTracker", "BlastLocationProvider", "InAppNotifCenter", "MotorolaSettings",
        "NotificationsHandler", "TransferState", "zz.ZzHandler", "zz.ZzState", "zz.ZzCameraWatcher",
        "zz.ZzPoller",
        "instrumentation.GoogleCheckin", "instrumentation.CheckinManager", "instrumentation.MotoCheckin",
    };

    public ZapTestRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        // org.apache.http classes are left out of Robolectric's class loader, so httpclient 4.5's
        // own classes load from the test classpath.
        return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                .doNotAcquirePackage("org.apache.http.")
                .build();
    }

    @Override
    protected Class<? extends TestLifecycle> getTestLifecycleClass() {
        return ZapTestLifecycle.class;
    }

    public static class ZapTestLifecycle extends DefaultTestLifecycle {

        @Override
        public void beforeTest(Method method) {
            super.beforeTest(method);
            // Android installs every app signed; Robolectric's package has no signature
            Context app = RuntimeEnvironment.getApplication();
            // Gives the app's package info a one-entry signature array, so code reading the app's
            // signature finds one.
            shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
                    new Signature[] { new Signature("5a4150") };
            // and a phone's storage is mounted
            ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
            settle();
        }

        /** Waits for the zone update that App.onCreate queued, so that each test starts from a settled app. */
        private static void settle() {
            // An array, so the anonymous handler can set the flag that this thread reads between
            // idles.
            final boolean[] done = {false};
            // Its handleOk marks the wait as done.
            ZzHandler.getInstance().updateZoneState(new ZzUiHandler() {
                @Override
                public int getWhat() {
                    return 9;
                }

                @Override
                protected void handleOk(Message msg) {
                    done[0] = true;
                }
            });
            try {
                // At most 1000 rounds of about 10 ms, roughly 10 s. If no reply comes by then, the
                // test starts anyway.
                for (int i = 0; i < 1000 && !done[0]; i++) {
                    ShadowLooper.idleMainLooper();
                    Thread.sleep(10);
                }
            } catch (InterruptedException e) {
                // Sleep clears the interrupt flag, so it is set again for the caller.
                Thread.currentThread().interrupt();
            }
        }

        @Override
        public void afterTest(Method method) {
            super.afterTest(method);
            try {
                // Nulls every static field typed as its own class, so the next test gets a new
                // instance. A renamed or moved class makes forName fail, and every test then ends
                // in IllegalStateException.
                for (String name : SINGLETONS) {
                    Class<?> c = Class.forName("com.motorola.zap." + name);
                    for (Field f : c.getDeclaredFields()) {
                        if (Modifier.isStatic(f.getModifiers()) && f.getType() == c) {
                            f.setAccessible(true);
                            f.set(null, null);
                        }
                    }
                }
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
