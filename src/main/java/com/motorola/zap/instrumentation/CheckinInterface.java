/*
 * Lists every event the app reports for analytics, covering zap transactions, in-zone sessions,
 * exceptions, opt-in and toggles. CheckinManager implements it to fan each call out to the sinks
 * it holds, and every sink implements it too.
 */
package com.motorola.zap.instrumentation;

import com.motorola.zap.BlastTransaction;
import com.motorola.zap.zz.ZzState;

public interface CheckinInterface {
    public void updateConfig();
    public void logException(Thread thread, Throwable e, boolean fatal);
    public void logZapContext(BlastTransaction trans);
    public void logZapEvent(BlastTransaction trans);
    public void logZzEvent(ZzState.ZzInfo zzInfo);
    public void logZapCancelShare(BlastTransaction trans);
    public void logZapAbuse(BlastTransaction trans);
    public void logSettingsSync(BlastTransaction trans);
    public void logZapFeatureOptIn(boolean optedIn);
    public void logZapEnabledEvent(boolean zapEnabled);
    public void logWifiEnabledEvent(boolean wifiEnabled);
    public void logSettingsLaunchPoint(String launchPoint);
    public void logShareAppEvent(boolean link);
}
