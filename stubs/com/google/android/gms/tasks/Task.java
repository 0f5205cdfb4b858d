// Stand-in for Play services' Task (not served): the stand-in Nearby client completes its work
// at once, so a task holds its result or its failure.
package com.google.android.gms.tasks;

public class Task<T> {

    private final T result;
    private final Exception exception;

    public Task(final T result, final Exception exception) {
        this.result = result;
        this.exception = exception;
    }

    T getResult() {
        // Returns even for a failed task, where Play services throws.
        return result;
    }

    Exception getException() {
        return exception;
    }
}
