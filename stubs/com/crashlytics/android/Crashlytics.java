// Stand-in for the crash-reporting service: keys, logs and exceptions go to android.util.Log only.
package com.crashlytics.android;

import android.util.Log;

public class Crashlytics {
    private static final String TAG = "Crashlytics";

    public static void setString(String key, String value) {
        Log.d(TAG, key + " = " + value);
    }

    public static void setInt(String key, int value) {
        Log.d(TAG, key + " = " + value);
    }

    public static void setBool(String key, boolean value) {
        Log.d(TAG, key + " = " + value);
    }

    public static void setFloat(String key, float value) {
        Log.d(TAG, key + " = " + value);
    }

    public static void log(String message) {
        Log.d(TAG, message);
    }

    public static void logException(Throwable throwable) {
        Log.w(TAG, throwable);
    }
}
