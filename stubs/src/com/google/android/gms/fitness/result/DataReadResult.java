// Stands in for com.google.android.gms.fitness.result.DataReadResult (Google Fit, part of Google Play services), a
// host program these machines lack.
package com.google.android.gms.fitness.result;

import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.fitness.data.DataPoint;
import com.google.android.gms.fitness.data.DataSet;
import com.google.android.gms.fitness.data.DataSource;
import com.google.android.gms.fitness.data.DataType;

import java.util.ArrayList;
import java.util.List;

public final class DataReadResult implements Result {
    private final Status status;
    private final List<DataSet> dataSets;

    public DataReadResult(Status status, List<DataSet> dataSets) {
        this.status = status;
        this.dataSets = dataSets;
    }

    @Override
    public Status getStatus() {
        return status;
    }

    /** The set of the given type; an empty one when the read did not ask for that type. */
    public DataSet getDataSet(DataType dataType) {
        for (DataSet set : dataSets) {
            if (set.getDataType() == dataType) {
                return set;
            }
        }
        return new DataSet(new DataSource(dataType, "merged"), new ArrayList<DataPoint>());
    }
}
