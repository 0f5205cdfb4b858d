// Stand-in for the tracker library's internal logger (com.my.tracker.b): the library itself
// reports to an analytics service that is not rebuilt here. It only logs through android.util.Log.
package com.my.tracker;

import android.util.Log;

public final class b {

    private static final String TAG = "TrackerLibrary";

    private b() {
    }

    public static void a(final String message) {
        Log.d(TAG, message);
    }

    public static void a(final String message, final Throwable throwable) {
        Log.d(TAG, message, throwable);
    }

    public static void c(final String message) {
        Log.e(TAG, message);
    }
}
