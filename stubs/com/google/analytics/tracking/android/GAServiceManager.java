/*
 * Stand-in for the Google Analytics v3 dispatcher: nothing is dispatched.
 */
package com.google.analytics.tracking.android;

public class GAServiceManager {

    private static final GAServiceManager sInstance = new GAServiceManager();

    private int mDispatchPeriod;

    public static GAServiceManager getInstance() {
        return sInstance;
    }

    /**
     * Stored but never read here. The real manager dispatches hits at this period.
     */
    public void setLocalDispatchPeriod(int seconds) {
        mDispatchPeriod = seconds;
    }
}
