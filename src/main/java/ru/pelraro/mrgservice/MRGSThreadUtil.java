package ru.pelraro.mrgservice;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs work on the main thread or in the background.
 */
public class MRGSThreadUtil {

    /**
     * Cached pool: threads are made as needed and reused when idle.
     */
    private static final ExecutorService background = Executors.newCachedThreadPool();

    /**
     * Runs now when called on the main thread, else posts to the main looper.
     */
    public static void invokeInUiThread(Runnable runnable) {
        // Runs inline on the main thread, keeping order with the caller; from any other thread the
        // runnable runs later.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            new Handler(Looper.getMainLooper()).post(runnable);
        }
    }

    public static void invokeInBackground(Runnable runnable) {
        background.execute(runnable);
    }
}
