// Stands in for com.google.android.gms.common.api.Scope (Google Play services), a host program these machines lack.
// Plain stand-in: an OAuth scope by its URI.
package com.google.android.gms.common.api;

public final class Scope {
    private final String scopeUri;

    public Scope(String scopeUri) {
        this.scopeUri = scopeUri;
    }
}
