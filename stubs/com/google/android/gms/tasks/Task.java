// Stand-in for Google Play services tasks (not served by any registry here): a pending result,
// which Tasks.await waits for.
package com.google.android.gms.tasks;

import java.util.concurrent.Future;

public class Task<TResult> {
    final Future<TResult> future;

    public Task(Future<TResult> future) {
        this.future = future;
    }
}
