// Stands in for com.google.android.gms.fitness.data.DataSource (Google Fit, part of Google Play services), a host
// program these machines lack. Plain stand-in: the phone's own stream of a data type.
package com.google.android.gms.fitness.data;

import android.os.Build;

public final class DataSource {
    private final DataType dataType;
    private final String streamName;

    public DataSource(DataType dataType, String streamName) {
        this.dataType = dataType;
        this.streamName = streamName;
    }

    public DataType getDataType() {
        return dataType;
    }

    public String getStreamName() {
        return streamName;
    }

    public String getStreamIdentifier() {
        return "raw:" + dataType.getName() + ":" + Build.MANUFACTURER + ":" + Build.MODEL + ":" + streamName;
    }
}
