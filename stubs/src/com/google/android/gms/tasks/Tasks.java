/*
 * Stand-in for Google Play services' com.google.android.gms.tasks.Tasks: completed tasks.
 */
package com.google.android.gms.tasks;

/**
 * Gives finished, successful tasks that hold the given result.
 */
public final class Tasks {
    private Tasks() {}

    public static <TResult> Task<TResult> forResult(final TResult result) {
        return new Task<TResult>() {
            @Override public boolean isSuccessful() { return true; }
            @Override public TResult getResult() { return result; }
            @Override public Exception getException() { return null; }
        };
    }
}
