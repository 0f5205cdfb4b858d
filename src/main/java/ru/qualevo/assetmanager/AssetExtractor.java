package ru.qualevo.assetmanager;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.jar.JarFile;

/**
 * The game engine's start: extracts entries of a jar (the app's APK) to files.
 */
public class AssetExtractor {

    private static final int THREADS = 2;

    /**
     * Extracts entries[i] to paths[i] on a small thread pool and waits for all of them; the first
     * failure (a missing or directory entry, a cancel) is thrown once all have ended.
     */
    public static void ExtractFiles(String jarPath, String[] entries, String[] paths, int bufferSize,
                                    ExtractionProgress progress) throws Exception {
        // Opened before the pool, so a bad path throws before any thread starts.
        JarFile jar = new JarFile(jarPath);
        // At most two entries are extracted at once.
        ExecutorService pool = Executors.newFixedThreadPool(THREADS);
        try {
            List<Future<Object>> results = new ArrayList<Future<Object>>();
            // paths must be at least as long as entries, or an index error ends the loop before
            // the waits.
            for (int i = 0; i < entries.length; i++) {
                results.add(pool.submit(new DecompressFileTask(jar, entries[i], paths[i], bufferSize, progress)));
            }
            Exception failure = null;
            for (Future<Object> result : results) {
                try {
                    // Every future is awaited even after a failure, so no task still runs when the
                    // jar is closed.
                    result.get();
                } catch (ExecutionException e) {
                    if (failure == null) {
                        // Only the first failure in entry order is kept; an Exception cause is
                        // unwrapped, an Error stays inside the ExecutionException.
                        failure = e.getCause() instanceof Exception ? (Exception) e.getCause() : e;
                    }
                }
            }
            if (failure != null) {
                throw failure;
            }
        } finally {
            // All tasks have ended by here unless submitting or waiting threw.
            pool.shutdown();
            jar.close();
            // FreeBuffers runs after the waits, once the tasks are done with their buffers.
            DecompressFileTask.FreeBuffers();
        }
    }
}
