/*
 * Stand-in for the Google Analytics v3 exception parser: describes an exception by its class,
 * the place it was thrown and the thread.
 */
package com.google.analytics.tracking.android;

import android.content.Context;

import java.util.Collection;

public class StandardExceptionParser {

    /**
     * Arguments are ignored. The real parser uses these packages to choose the frame.
     */
    public StandardExceptionParser(Context context, Collection<String> additionalPackages) {
    }

    public String getDescription(String threadName, Throwable t) {
        StackTraceElement[] trace = t.getStackTrace();
        String where = trace.length > 0 ? " (@" + trace[0].getClassName() + ":" + trace[0].getMethodName()
                + ":" + trace[0].getLineNumber() + ")" : "";
        return t.getClass().getSimpleName() + where + " {" + threadName + "}";
    }
}
