package com.activeandroid.util;

/**
 * Stand-in for the ActiveAndroid ORM's logger (no registry serves it): writes to android.util.Log
 * under the tag "ActiveAndroid".
 */
public final class Log {

    private static final String TAG = "ActiveAndroid";

    private Log() {
    }

    public static int w(String msg) {
        return android.util.Log.w(TAG, msg);
    }

    public static int e(String msg, Throwable tr) {
        return android.util.Log.e(TAG, msg, tr);
    }
}
