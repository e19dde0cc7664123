package com.dorbefen.locationmanager;

import android.util.Log;

/**
 * The library's log, over android.util.Log with one tag.
 */
public class TSLog {
    private static final String TAG = "LocationManager";
    private static final String LINE = "----------------------------------------";

    public static void i(String message) {
        Log.i(TAG, message);
    }

    public static void d(String message) {
        Log.d(TAG, message);
    }

    public static void w(String message) {
        Log.w(TAG, message);
    }

    public static void e(String message) {
        Log.e(TAG, message);
    }

    public static void notice(String message) {
        Log.i(TAG, "* " + message);
    }

    public static void log(String message) {
        Log.v(TAG, message);
    }

    /** A framed header line; rows under it go through {@link #boxRow(String)}. */
    public static void box(String title) {
        Log.i(TAG, LINE);
        Log.i(TAG, "| " + title);
        Log.i(TAG, LINE);
    }

    public static void boxRow(String row) {
        Log.i(TAG, "|   " + row);
    }
}
