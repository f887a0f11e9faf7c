package com.lanvenix.uberutils;

import android.util.Log;

/**
 * Thin wrapper around {@link Log}. A message is passed through {@link String#format(String, Object...)}
 * only when format arguments are given, so messages holding a '%' may be logged as they are. A
 * trailing {@link Throwable} argument is not a format argument; its stack trace is logged. A null
 * message is logged as "null". Verbose and debug messages are dropped unless the log is debuggable.
 */
public final class UberLog {

    private static boolean debuggable = true;

    private UberLog() {
    }

    /**
     * Turns verbose and debug logging on or off. Info, warning and error messages are always logged.
     *
     * @param debuggable true to log verbose and debug messages
     */
    public static void setDebuggable(boolean debuggable) {
        UberLog.debuggable = debuggable;
    }

    /** Logs a verbose message; see the class comment for the arguments. */
    public static void v(String tag, String msg, Object... args) {
        log(Log.VERBOSE, tag, null, msg, args);
    }

    /** Logs a verbose message with the stack trace of tr. */
    public static void v(String tag, Throwable tr, String msg, Object... args) {
        log(Log.VERBOSE, tag, tr, msg, args);
    }

    /** Logs a debug message; see the class comment for the arguments. */
    public static void d(String tag, String msg, Object... args) {
        log(Log.DEBUG, tag, null, msg, args);
    }

    /** Logs a debug message with the stack trace of tr. */
    public static void d(String tag, Throwable tr, String msg, Object... args) {
        log(Log.DEBUG, tag, tr, msg, args);
    }

    /** Logs an info message; see the class comment for the arguments. */
    public static void i(String tag, String msg, Object... args) {
        log(Log.INFO, tag, null, msg, args);
    }

    /** Logs an info message with the stack trace of tr. */
    public static void i(String tag, Throwable tr, String msg, Object... args) {
        log(Log.INFO, tag, tr, msg, args);
    }

    /** Logs a warning; see the class comment for the arguments. */
    public static void w(String tag, String msg, Object... args) {
        log(Log.WARN, tag, null, msg, args);
    }

    /** Logs a warning with the stack trace of tr. */
    public static void w(String tag, Throwable tr, String msg, Object... args) {
        log(Log.WARN, tag, tr, msg, args);
    }

    /** Logs an error; see the class comment for the arguments. */
    public static void e(String tag, String msg, Object... args) {
        log(Log.ERROR, tag, null, msg, args);
    }

    /** Logs an error with the stack trace of tr. */
    public static void e(String tag, Throwable tr, String msg, Object... args) {
        log(Log.ERROR, tag, tr, msg, args);
    }

    private static void log(int priority, String tag, Throwable tr, String msg, Object[] args) {
        if (priority < Log.INFO && !debuggable) {
            return;
        }
        int count = args.length;
        if (tr == null && count > 0 && args[count - 1] instanceof Throwable) {
            tr = (Throwable) args[--count];
        }
        if (msg != null && count > 0) {
            Object[] formatArgs = new Object[count];
            System.arraycopy(args, 0, formatArgs, 0, count);
            msg = String.format(msg, formatArgs);
        }
        if (tr != null) {
            msg = msg + '\n' + Log.getStackTraceString(tr);
        }
        Log.println(priority, tag, String.valueOf(msg));
    }
}
