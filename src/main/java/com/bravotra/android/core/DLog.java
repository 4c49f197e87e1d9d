package com.bravotra.android.core;

import android.util.Log;

/**
 * The SDK's log. d and v are debug output, e an error, and release the lines that stay in a
 * release build.
 */
public class DLog {

    public static void d(String tag, String message) {
        Log.d(tag, message);
    }

    public static void v(String tag, String message) {
        Log.v(tag, message);
    }

    public static void e(String tag, String message) {
        Log.e(tag, message);
    }

    public static void release(String tag, String message) {
        Log.i(tag, message);
    }
}
