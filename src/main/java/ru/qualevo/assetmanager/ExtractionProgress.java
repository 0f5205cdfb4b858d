package ru.qualevo.assetmanager;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Progress of one extraction, shared by its tasks and the engine that follows it from another
 * thread.
 */
public class ExtractionProgress {

    /**
     * Volatile so a cancel made on one thread is seen by tasks polling IsCanceled on others.
     */
    private volatile boolean canceled;
    /**
     * Atomic because several tasks may count at once.
     */
    private final AtomicInteger extractedCount = new AtomicInteger();

    public boolean IsCanceled() {
        return canceled;
    }

    public void Cancel() {
        canceled = true;
    }

    public void FileExtracted() {
        extractedCount.incrementAndGet();
    }

    public int GetExtractedCount() {
        return extractedCount.get();
    }
}
