/*
 * Writes debug lines to the Android log under the one tag "WAKEME". Each line starts with the
 * simple class name, method name and line number of the code that called the logger. Every public
 * method first checks Config.isLogEnabled(), so when logging is off no stack trace is taken and no
 * format string is expanded. The message and format variants feed formatLogger(String, int). The
 * bare variants go through formatLogger(int), one call deeper, which is why they pass a stack
 * index one higher.
 */
package com.ixretec.android.log;

import android.util.Log;

import com.ixretec.android.app.Config;

import java.util.Locale;

public class Logger {

    /**
     * Position in Thread.getStackTrace() of the frame that called a public log method, counted
     * past the stack-capture frames, formatLogger and the public method itself. Adding or removing
     * a wrapper between them shifts this position and tags lines with the wrong caller.
     */
    private static final int CALL_METHOD_INDEX = 4;

    public static void v() {
        if (Config.isLogEnabled()) {
            Log.v("WAKEME", formatLogger(CALL_METHOD_INDEX + 1));
        }
    }

    public static void d() {
        if (Config.isLogEnabled()) {
            Log.d("WAKEME", formatLogger(CALL_METHOD_INDEX + 1));
        }
    }

    public static void e() {
        if (Config.isLogEnabled()) {
            Log.e("WAKEME", formatLogger(CALL_METHOD_INDEX + 1));
        }
    }

    public static void w() {
        if (Config.isLogEnabled()) {
            Log.w("WAKEME", formatLogger(CALL_METHOD_INDEX + 1));
        }
    }

    public static void i() {
        if (Config.isLogEnabled()) {
            Log.i("WAKEME", formatLogger(CALL_METHOD_INDEX + 1));
        }
    }

    public static void v(String msg) {
        if (Config.isLogEnabled()) {
            Log.v("WAKEME", formatLogger(msg, CALL_METHOD_INDEX));
        }
    }

    public static void d(String msg) {
        if (Config.isLogEnabled()) {
            Log.d("WAKEME", formatLogger(msg, CALL_METHOD_INDEX));
        }
    }

    public static void e(String msg) {
        if (Config.isLogEnabled()) {
            Log.e("WAKEME", formatLogger(msg, CALL_METHOD_INDEX));
        }
    }

    public static void w(String msg) {
        if (Config.isLogEnabled()) {
            Log.w("WAKEME", formatLogger(msg, CALL_METHOD_INDEX));
        }
    }

    public static void i(String msg) {
        if (Config.isLogEnabled()) {
            Log.i("WAKEME", formatLogger(msg, CALL_METHOD_INDEX));
        }
    }

    public static void v(String format, Object... args) {
        if (Config.isLogEnabled()) {
            // The message is expanded in the default locale before the caller is looked up. A
            // format that does not match its arguments throws IllegalFormatException out of the
            // logging call.
            final String msg = String.format(format, args);
            Log.v("WAKEME", formatLogger(msg, CALL_METHOD_INDEX));
        }
    }

    public static void d(String format, Object... args) {
        if (Config.isLogEnabled()) {
            final String msg = String.format(format, args);
            Log.d("WAKEME", formatLogger(msg, CALL_METHOD_INDEX));
        }
    }

    public static void e(String format, Object... args) {
        if (Config.isLogEnabled()) {
            final String msg = String.format(format, args);
            Log.e("WAKEME", formatLogger(msg, CALL_METHOD_INDEX));
        }
    }

    public static void w(String format, Object... args) {
        if (Config.isLogEnabled()) {
            final String msg = String.format(format, args);
            Log.w("WAKEME", formatLogger(msg, CALL_METHOD_INDEX));
        }
    }

    public static void i(String format, Object... args) {
        if (Config.isLogEnabled()) {
            final String msg = String.format(format, args);
            Log.i("WAKEME", formatLogger(msg, CALL_METHOD_INDEX));
        }
    }

    private static String formatLogger(int stackIndex) {
        return formatLogger(null, stackIndex);
    }

    private static String formatLogger(String userLogMsg, int stackIndex) {
        try {
            StackTraceElement[] stack = Thread.currentThread().getStackTrace();
            StackTraceElement ste = stack[stackIndex];
            // Keeps only the text after the last dot, so "com.ixretec.android.main.HomeActivity"
            // becomes "HomeActivity". A name with no dot is kept whole, because lastIndexOf gives
            // -1 and the substring starts at 0.
            String cls = ste.getClassName().substring(ste.getClassName().lastIndexOf('.') + 1);
            if (userLogMsg == null) {
                // Locale.US keeps the line number in ASCII digits, giving for example
                // "[HomeActivity:onCreate:173]".
                return String.format(Locale.US, "[%s:%s:%d]", cls, ste.getMethodName(), ste.getLineNumber());
            } else {
                return String.format(Locale.US, "[%s:%s:%d] %s", cls, ste.getMethodName(), ste.getLineNumber(),
                        userLogMsg);
            }
        } catch (IndexOutOfBoundsException ex) {
            // When the stack is shallower than the index, the raw message is still written at
            // error level before the exception is rethrown.
            Log.e("WAKEME", userLogMsg);
            throw ex;
        }
    }
}
