// Stands in for com.google.android.gms.common.api.Api (Google Play services), a host program these machines lack.
// Plain stand-in: a named API a GoogleApiClient can be built with.
package com.google.android.gms.common.api;

public final class Api {
    private final String name;

    public Api(String name) {
        this.name = name;
    }
}
