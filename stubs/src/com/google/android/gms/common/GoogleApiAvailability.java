// Stands in for com.google.android.gms.common.GoogleApiAvailability (Google Play services), a host program these
// machines lack. Plain stand-in: Play services count as always present.
package com.google.android.gms.common;

import android.app.Activity;

public class GoogleApiAvailability {
    private static final GoogleApiAvailability INSTANCE = new GoogleApiAvailability();

    public static GoogleApiAvailability getInstance() {
        return INSTANCE;
    }

    /** Play services are always available here, so there is nothing to install or update. */
    public void makeGooglePlayServicesAvailable(Activity activity) {
    }
}
