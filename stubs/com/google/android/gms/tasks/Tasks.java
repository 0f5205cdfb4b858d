// Stand-in for Play services' Tasks (not served): await gives a task's result, or throws
// ExecutionException for a failed task.
package com.google.android.gms.tasks;

import java.util.concurrent.ExecutionException;

public final class Tasks {

    private Tasks() {
    }

    public static <T> T await(final Task<T> task) throws ExecutionException {
        // Unlike Play services, await here does not refuse the main thread.
        if (task.getException() != null) {
            throw new ExecutionException(task.getException());
        }
        return task.getResult();
    }
}
