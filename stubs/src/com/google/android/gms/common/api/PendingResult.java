// Stands in for com.google.android.gms.common.api.PendingResult (Google Play services), a host program these machines
// lack. Plain stand-in: the result is known at once and handed to the callback on the main thread, as Play services
// do.
package com.google.android.gms.common.api;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.TimeUnit;

public class PendingResult<R extends Result> {
    private final R result;

    public PendingResult(R result) {
        this.result = result;
    }

    public void setResultCallback(final ResultCallback<? super R> callback) {
        new Handler(Looper.getMainLooper()).post(() -> callback.onResult(result));
    }

    /**
     * Timeout ignored here, unlike Play services, which reports a timeout status.
     */
    public void setResultCallback(ResultCallback<? super R> callback, long maxTime, TimeUnit unit) {
        setResultCallback(callback);
    }
}
