// Stand-in for Google Play services tasks (not served by any registry here): waits for a task's
// result. A failed task throws ExecutionException, an expired wait TimeoutException; a wait on
// the main thread is refused with IllegalStateException.
package com.google.android.gms.tasks;

import android.os.Looper;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public final class Tasks {
    private Tasks() {
    }

    public static <TResult> TResult await(Task<TResult> task, long timeout, TimeUnit unit)
            throws ExecutionException, InterruptedException, TimeoutException {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            throw new IllegalStateException("Must not be called on the main application thread");
        }
        if (task == null) {
            throw new IllegalArgumentException("Task must not be null");
        }
        if (unit == null) {
            throw new IllegalArgumentException("TimeUnit must not be null");
        }
        return task.future.get(timeout, unit);
    }
}
