// Stands in for com.google.android.gms.fitness.RecordingApi (Google Fit, part of Google Play services), a host
// program these machines lack. Plain stand-in: subscriptions succeed; step points come from HistoryApi.recordSteps.
package com.google.android.gms.fitness;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.fitness.data.DataType;

public class RecordingApi {
    public PendingResult<Status> subscribe(GoogleApiClient client, DataType dataType) {
        return new PendingResult<>(new Status(client.isConnected() ? Status.SUCCESS : Status.SIGN_IN_REQUIRED));
    }
}
