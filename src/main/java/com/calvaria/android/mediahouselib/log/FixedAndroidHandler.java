package com.calvaria.android.mediahouselib.log;

import android.util.Log;

import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.SimpleFormatter;

/**
 * A java.util.logging Handler that writes every record to android.util.Log. Log4jConfiguration
 * installs it on the java.util.logging root logger, so the teleal (UPnP) libraries log to logcat.
 * The logcat tag is derived from the logger name and kept within the 23 characters that
 * android.util.Log accepts.
 */
public class FixedAndroidHandler extends Handler {

    private static final int MAX_TAG_LENGTH = 23;
    private static final String DEFAULT_TAG = "jul";

    /**
     * Formats only the message (with its parameters); level, time and thread are added by logcat.
     */
    private static final Formatter MESSAGE_FORMATTER = new SimpleFormatter() {
        @Override
        public String format(LogRecord r) {
            Throwable thrown = r.getThrown();
            String msg = formatMessage(r);
            if (thrown != null) {
                return msg + "\n" + Log.getStackTraceString(thrown);
            }
            return msg;
        }
    };

    public FixedAndroidHandler() {
        setFormatter(MESSAGE_FORMATTER);
    }

    @Override
    public void publish(LogRecord record) {
        if (record == null || !isLoggable(record)) {
            return;
        }
        int priority = getAndroidLevel(record.getLevel());
        String tag = loggerNameToTag(record.getLoggerName());
        try {
            String message = getFormatter().format(record);
            Log.println(priority, tag, message == null ? "" : message);
        } catch (RuntimeException e) {
            Log.e(DEFAULT_TAG, "Error logging message.", e);
        }
    }

    @Override
    public void flush() {
        // android.util.Log does not buffer
    }

    @Override
    public void close() {
        // nothing to release
    }

    /**
     * Maps java.util.logging levels to android.util.Log priorities: SEVERE to ERROR, WARNING to
     * WARN, INFO to INFO, CONFIG and FINE to DEBUG, anything finer to VERBOSE.
     */
    static int getAndroidLevel(Level level) {
        int value = level.intValue();
        if (value >= Level.SEVERE.intValue()) {
            return Log.ERROR;
        } else if (value >= Level.WARNING.intValue()) {
            return Log.WARN;
        } else if (value >= Level.INFO.intValue()) {
            return Log.INFO;
        } else if (value >= Level.FINE.intValue()) {
            return Log.DEBUG;
        }
        return Log.VERBOSE;
    }

    /**
     * Uses the last part of a dotted logger name ("org.teleal.cling.Registry" gives "Registry"),
     * cut to the logcat tag limit. A null or empty name gives "jul".
     */
    static String loggerNameToTag(String loggerName) {
        if (loggerName == null || loggerName.isEmpty()) {
            return DEFAULT_TAG;
        }
        String tag = loggerName;
        int lastDot = tag.lastIndexOf('.');
        if (lastDot >= 0 && lastDot < tag.length() - 1) {
            tag = tag.substring(lastDot + 1);
        }
        if (tag.length() > MAX_TAG_LENGTH) {
            tag = tag.substring(tag.length() - MAX_TAG_LENGTH);
        }
        return tag;
    }
}
