package com.amazon.katoch;

import android.util.Log;

import com.amazon.katoch.flow.LogSink;
import com.google.inject.Injector;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Utility functions for Logging
 *
 */
public class KatochLog {

    /**
     * SimpleDateFormat is not thread-safe. It is used only inside the synchronized writeToSink,
     * which also guards the shared calendar and the lazy sink lookup.
     */
    private static final DateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS zzz", Locale.US);

    static {
        // Sink lines carry UTC timestamps whatever the device time zone is.
        DATE_FORMAT.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    /**
     * Resolved lazily from the injector. It stays null, and sink writes are dropped, until the
     * application has created its injector.
     */
    private static LogSink sink;

    private static Calendar calendar = Calendar.getInstance();

    /**
     * Writes an info level log without sending it to the LogSink.
     * **/
    public static void info(String tag, String msg) {
        info(tag, msg, false);
    }

    /**
     * @param writeToSink Specifies whether to send this message to the
     *                    LogSink for this application.
     */
    public static void info(String tag, String msg, boolean writeToSink) {
        Log.i(tag, msg);

        if (writeToSink) {
            writeToSink(tag, msg);
        }
    }

    /**
     * Each sink line is the timestamp, tag and message separated by tabs. The Android log call has
     * already been made by the caller.
     */
    private static synchronized void writeToSink(String tag, String msg) {
        LogSink sink = getSink();

        if (sink != null) {
            calendar.setTimeInMillis(System.currentTimeMillis());
            sink.write(DATE_FORMAT.format(calendar.getTime()) + "\t" + tag + "\t" + msg);
        }
    }

    /**
     * Writes an error log, optionally also to the LogSink for this application.
     */
    public static void error(String tag, String msg, boolean writeToSink) {
        Log.e(tag, msg);

        if (writeToSink) {
            writeToSink(tag, msg);
        }
    }

    /**
     * Writes an error log without sending it to the LogSink.
     */
    public static void error(String tag, String msg) {
        error(tag, msg, false);
    }

    /**
     * Writes a warning log without sending it to the LogSink.
     */
    public static void warn(String tag, String msg) {
        warn(tag, msg, false);
    }

    /**
     * Writes a warning log, optionally also to the LogSink for this application.
     */
    public static void warn(String tag, String msg, boolean writeToSink) {
        Log.w(tag, msg);

        if (writeToSink) {
            writeToSink(tag, msg);
        }
    }

    /**
     * Writes an error log with a throwable without sending it to the LogSink.
     */
    public static void error(String tag, String msg, Throwable e) {
        error(tag, msg, e, false);
    }

    /**
     * Writes an error log with a throwable, optionally also to the LogSink for this application.
     */
    public static void error(String tag, String msg, Throwable e, boolean writeToSink) {
        Log.e(tag, msg, e);

        if (writeToSink) {
            writeToSink(tag, formatException(msg, e));
        }
    }

    /**
     * Writes an info log with an exception without sending it to the LogSink.
     */
    public static void info(String tag, String msg, Exception e) {
        info(tag, msg, e, false);
    }

    /**
     * Writes an info log with an exception, optionally also to the LogSink for this application.
     */
    public static void info(String tag, String msg, Exception e, boolean writeToSink) {
        Log.i(tag, msg, e);

        if (writeToSink) {
            writeToSink(tag, formatException(msg, e));
        }
    }

    /**
     * Writes a debug log without sending it to the LogSink.
     */
    public static void debug(String tag, String msg) {
        debug(tag, msg, false);
    }

    /**
     * Writes a debug log, optionally also to the LogSink for this application.
     */
    public static void debug(String tag, String msg, boolean writeToSink) {
        Log.d(tag, msg);

        if (writeToSink) {
            writeToSink(tag, msg);
        }
    }

    /** Info level, under the call form the app's classes use. */
    public static void log(String tag, String msg) {
        info(tag, msg);
    }

    public static void log(String tag, String msg, boolean writeToSink) {
        info(tag, msg, writeToSink);
    }

    public static void log(String tag, String msg, Exception e) {
        info(tag, msg, e);
    }

    public static void log(String tag, String msg, Exception e, boolean writeToSink) {
        info(tag, msg, e, writeToSink);
    }

    /** Error level, under the call forms the app's classes use. */
    public static void logError(String tag, String msg) {
        error(tag, msg);
    }

    public static void logError(String tag, String msg, boolean writeToSink) {
        error(tag, msg, writeToSink);
    }

    public static void logError(String tag, String msg, Throwable e) {
        error(tag, msg, e);
    }

    public static void logException(String tag, String msg, Throwable e, boolean writeToSink) {
        error(tag, msg, e, writeToSink);
    }

    public static void fatal(String tag, String msg) {
        Log.wtf(tag, msg);
    }

    /**
     * Sink entries for exceptions hold only the message and the exception class name, not the
     * stack trace that goes to the Android log.
     */
    private static String formatException(String msg, Throwable e) {
        return msg + " msg: " + e.getMessage()
                + " exception-type: " + e.getClass().getName();
    }

    /**
     * Retries the lookup on every call while no sink is found, so writes made before startup are
     * lost but later ones are not.
     */
    private static LogSink getSink() {
        if (sink == null) {
            KatochApplication app = KatochApplication.getInstance();

            if (app != null) {
                Injector injector = app.getInjector();

                if (injector != null) {
                    sink = injector.getInstance(LogSink.class);
                }
            }
        }

        return sink;
    }

}
