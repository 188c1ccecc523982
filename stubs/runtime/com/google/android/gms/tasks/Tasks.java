/*
 * Stand-in for Google Play services' Tasks: await gives a task's result, or throws an
 * ExecutionException around the exception it failed with, as the real one does.
 */
package com.google.android.gms.tasks;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

public final class Tasks {
    public static <T> T await(Task<T> task, long timeout, TimeUnit unit) throws ExecutionException {
        if (task.exception != null) {
            throw new ExecutionException(task.exception);
        }
        return task.result;
    }
}
