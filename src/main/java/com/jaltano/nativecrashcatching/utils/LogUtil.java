/*
 * Writes debug messages under one fixed tag, and only when the library's BuildConfig.DEBUG is
 * true.
 */
package com.jaltano.nativecrashcatching.utils;

import android.util.Log;

import com.jaltano.nativecrashcatching.BuildConfig;

public class LogUtil {

    private static final String TAG = "jaltano";

    public static void d(String msg) {
        if (BuildConfig.DEBUG) {
            Log.d(TAG, msg);
        }
    }
}
