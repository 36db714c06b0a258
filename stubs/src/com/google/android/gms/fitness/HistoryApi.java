// Stands in for com.google.android.gms.fitness.HistoryApi (Google Fit, part of Google Play services), a host program
// these machines lack. Plain stand-in: answers history reads from the step points a run or a test records with
// recordSteps.
package com.google.android.gms.fitness;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.fitness.data.DataPoint;
import com.google.android.gms.fitness.data.DataSet;
import com.google.android.gms.fitness.data.DataSource;
import com.google.android.gms.fitness.data.DataType;
import com.google.android.gms.fitness.request.DataReadRequest;
import com.google.android.gms.fitness.result.DataReadResult;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class HistoryApi {
    /**
     * Points are shared by every client and account here, whereas Google Fit keeps history per
     * signed-in account.
     */
    private static final List<DataPoint> STEP_POINTS = new ArrayList<>();

    /** Records a step count delta measured by the phone between two instants (epoch milliseconds). */
    public static void recordSteps(long startMillis, long endMillis, int steps) {
        recordSteps(startMillis, endMillis, steps, "");
    }

    /** As recordSteps; the stream name "user_input" marks steps the user entered by hand. */
    public static synchronized void recordSteps(long startMillis, long endMillis, int steps, String streamName) {
        DataSource source = new DataSource(DataType.TYPE_STEP_COUNT_DELTA, streamName);
        STEP_POINTS.add(new DataPoint(source, startMillis, endMillis, steps));
    }

    public static synchronized void clear() {
        STEP_POINTS.clear();
    }

    /** The points of the requested type lying within the requested time range, in time order. */
    public synchronized PendingResult<DataReadResult> readData(GoogleApiClient client, DataReadRequest request) {
        if (client == null || !client.isConnected()) {
            return new PendingResult<>(new DataReadResult(new Status(Status.SIGN_IN_REQUIRED), new ArrayList<>()));
        }
        List<DataSet> dataSets = new ArrayList<>();
        for (DataType type : request.getDataTypes()) {
            List<DataPoint> points = new ArrayList<>();
            for (DataPoint point : STEP_POINTS) {
                if (point.getDataType() == type
                        && point.getStartTime(TimeUnit.MILLISECONDS) >= request.getStartTime(TimeUnit.MILLISECONDS)
                        && point.getEndTime(TimeUnit.MILLISECONDS) <= request.getEndTime(TimeUnit.MILLISECONDS)) {
                    points.add(point);
                }
            }
            points.sort((a, b) -> Long.compare(a.getStartTime(TimeUnit.MILLISECONDS), b.getStartTime(TimeUnit.MILLISECONDS)));
            dataSets.add(new DataSet(new DataSource(type, "merged"), points));
        }
        return new PendingResult<>(new DataReadResult(new Status(Status.SUCCESS), dataSets));
    }
}
