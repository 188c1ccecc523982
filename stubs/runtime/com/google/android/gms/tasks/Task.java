/*
 * Stand-in for Google Play services' Task (the real one needs a device's Play services): the
 * finished outcome of an operation, either its result or the exception it failed with.
 */
package com.google.android.gms.tasks;

public final class Task<T> {
    final T result;
    final Exception exception;

    public Task(T result, Exception exception) {
        this.result = result;
        this.exception = exception;
    }
}
