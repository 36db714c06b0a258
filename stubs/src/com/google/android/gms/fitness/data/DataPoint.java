// Stands in for com.google.android.gms.fitness.data.DataPoint (Google Fit, part of Google Play services), a host
// program these machines lack. Plain stand-in: one step count delta over a time interval.
package com.google.android.gms.fitness.data;

import java.util.concurrent.TimeUnit;

public final class DataPoint {
    private final DataSource originalDataSource;
    private final long startMillis;
    private final long endMillis;
    private final int steps;

    public DataPoint(DataSource originalDataSource, long startMillis, long endMillis, int steps) {
        this.originalDataSource = originalDataSource;
        this.startMillis = startMillis;
        this.endMillis = endMillis;
        this.steps = steps;
    }

    public DataSource getOriginalDataSource() {
        return originalDataSource;
    }

    public DataType getDataType() {
        return originalDataSource.getDataType();
    }

    public long getStartTime(TimeUnit unit) {
        return unit.convert(startMillis, TimeUnit.MILLISECONDS);
    }

    public long getEndTime(TimeUnit unit) {
        return unit.convert(endMillis, TimeUnit.MILLISECONDS);
    }

    /**
     * Field ignored here, always the steps; Google Fit throws for a field outside the type.
     */
    public Value getValue(Field field) {
        return new Value(steps);
    }
}
