/*
 * Debug-logs a String.format message under the tag "Zoog", which the tests read.
 */
package com.solrovia.zoog.utils;

import android.util.Log;

public class MyLog {
    private static final String TAG = "Zoog";

    public static void d(String format, Object... args) {
        Log.d(TAG, String.format(format, args));
    }
}
