package com.cynovik.guide.util;

/**
 * The app's logging, over android.util.Log.
 */
public class Log {

    public static void i(String tag, String msg) {
        android.util.Log.i(tag, msg);
    }

    public static void d(String tag, String msg) {
        android.util.Log.d(tag, msg);
    }

    public static void e(String tag, String msg) {
        android.util.Log.e(tag, msg);
    }

    public static void e(String tag, String msg, Throwable tr) {
        android.util.Log.e(tag, msg, tr);
    }

    /**
     * Logs the message as an error when the condition does not hold.
     */
    public static void assertLog(boolean condition, String message) {
        if (!condition) {
            android.util.Log.e("Assert", message);
        }
    }
}
