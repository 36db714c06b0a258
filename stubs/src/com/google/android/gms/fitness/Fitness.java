// Stands in for com.google.android.gms.fitness.Fitness (Google Fit, part of Google Play services), a host program
// these machines lack. Plain stand-in: the APIs the app builds its client with and calls.
package com.google.android.gms.fitness;

import com.google.android.gms.common.api.Api;

public final class Fitness {
    public static final Api RECORDING_API = new Api("Fitness.RECORDING_API");
    public static final Api HISTORY_API = new Api("Fitness.HISTORY_API");

    public static final RecordingApi RecordingApi = new RecordingApi();
    public static final HistoryApi HistoryApi = new HistoryApi();

    private Fitness() {
    }
}
