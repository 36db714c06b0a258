// Stands in for com.google.android.gms.fitness.data.Value (Google Fit, part of Google Play services), a host program
// these machines lack.
package com.google.android.gms.fitness.data;

public final class Value {
    private final int intValue;

    Value(int intValue) {
        this.intValue = intValue;
    }

    public int asInt() {
        return intValue;
    }
}
