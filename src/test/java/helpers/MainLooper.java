package helpers;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.concurrent.Callable;

/**
 * Runs the main looper, as the app's main thread would, until work done on other threads is
 * seen.
 */
public final class MainLooper {

    private MainLooper() {
    }

    /**
     * Idles before each check so work posted to the main thread runs first. Polls every 10 ms and
     * throws AssertionError after 10 seconds.
     */
    public static void idleUntil(Callable<Boolean> condition) throws Exception {
        long deadline = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(10);
        }
    }
}
