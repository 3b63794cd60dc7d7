/*
 * Stand-in for the Google Analytics v3 logger.
 */
package com.google.analytics.tracking.android;

public class Logger {

    public enum LogLevel {
        VERBOSE, INFO, WARNING, ERROR
    }

    private LogLevel mLevel = LogLevel.WARNING;

    public void setLogLevel(LogLevel level) {
        mLevel = level;
    }
}
