// Stands in for com.google.android.gms.fitness.data.Field (Google Fit, part of Google Play services), a host program
// these machines lack.
package com.google.android.gms.fitness.data;

public final class Field {
    public static final Field FIELD_STEPS = new Field("steps");

    private final String name;

    private Field(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
