/*
 * Stand-in for Google Play services' com.google.android.gms.tasks.Task (not served from a reachable registry), as
 * returned by the Firebase ML vision barcode detector replacement. A Task here is already complete; listeners
 * added to it run on the main thread, as with the real default executor.
 */
package com.google.android.gms.tasks;

import android.os.Handler;
import android.os.Looper;

public abstract class Task<TResult> {
    public abstract boolean isSuccessful();

    public abstract TResult getResult();

    public abstract Exception getException();

    public Task<TResult> addOnSuccessListener(final OnSuccessListener<? super TResult> listener) {
        if (isSuccessful()) {
            new Handler(Looper.getMainLooper()).post(() -> listener.onSuccess(getResult()));
        }
        return this;
    }

    public Task<TResult> addOnFailureListener(final OnFailureListener listener) {
        if (!isSuccessful()) {
            new Handler(Looper.getMainLooper()).post(() -> listener.onFailure(getException()));
        }
        return this;
    }
}
