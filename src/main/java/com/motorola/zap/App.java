/*
 * Application subclass that publishes the application context statically so singletons can reach
 * it, and installs a process-wide crash handler. On a crash the handler cancels all notifications,
 * resets the circle widget and logs the exception through the checkin manager, then passes the
 * crash on to the previously installed handler so normal crash handling still happens.
 */
package com.motorola.zap;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;

import com.motorola.zap.instrumentation.CheckinManager;
import com.motorola.zap.zz.ZzHandler;
import com.motorola.zap.zz.ui.ZzUpdateUiHandler;

public class App extends Application {

    private Thread.UncaughtExceptionHandler mDefaultHandler;
    private static Context sAppContext;

    public static Context getContext() {
        return sAppContext;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Set first in onCreate; getContext returns null until this runs, and singletons capture
        // whatever it returns.
        sAppContext = getApplicationContext();

        // Saved before replacing it so the new handler can hand the crash on afterwards.
        mDefaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {

            @Override
            public void uncaughtException(Thread thread, Throwable ex) {
                //clear notification and widget in case of unhandled crash
                NotificationManager nm = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
                nm.cancelAll();
                CircleNotifierReceiver.resetCircleWidget(App.this);
                CheckinManager.getInstance().logException(thread, ex, true);

                mDefaultHandler.uncaughtException(thread, ex);
            }
        });

        // Runs after the context and crash handler are in place, so the zone refresh can use both.
        ZzHandler.getInstance().updateZoneState(new ZzUpdateUiHandler());
    }
}
