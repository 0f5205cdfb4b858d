package ru.pelraro.mrgservice;

import android.util.Log;

/**
 * The services' log, through android.util.Log.
 */
public class MRGSLog {

    private static final String TAG = "MRGService";

    /**
     * Logs the name of the method that calls it.
     */
    public static void function() {
        Log.d(TAG, caller(false));
    }

    /**
     * Logs the name of the method that calls it, with its class when withClass is true.
     */
    public static void function(boolean withClass) {
        Log.d(TAG, caller(withClass));
    }

    private static String caller(boolean withClass) {
        // The depth counts frames from getStackTrace down through caller and function; putting
        // another helper between them shifts the method named.
        StackTraceElement element = Thread.currentThread().getStackTrace()[3];
        return withClass ? element.getClassName() + "." + element.getMethodName() : element.getMethodName();
    }

    public static void d(String message) {
        Log.d(TAG, message);
    }

    public static void v(String message) {
        Log.v(TAG, message);
    }

    /**
     * Verbose lines that may hold purchase data.
     */
    public static void vp(String message) {
        // Logs at the same level as v.
        Log.v(TAG, message);
    }

    public static void error(String message) {
        Log.e(TAG, message);
    }

    public static void error(String message, Throwable throwable) {
        Log.e(TAG, message, throwable);
    }
}
