// Stands in for com.google.android.gms.common.api.Result (Google Play services), a host program these machines lack.
package com.google.android.gms.common.api;

public interface Result {
    Status getStatus();
}
