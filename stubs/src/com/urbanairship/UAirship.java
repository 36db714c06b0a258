// Stand-in for Urban Airship's com.urbanairship.UAirship (push notification service SDK, not
// available here): takeOff keeps the options and calls the ready callback at once; shared() is the
// taken-off instance (null before takeOff and after land()).
package com.urbanairship;

import android.app.Application;

import com.urbanairship.push.PushManager;

public class UAirship {
    private static UAirship sharedAirship;

    private final Application application;
    private final AirshipConfigOptions configOptions;
    private final PushManager pushManager = new PushManager();

    private UAirship(Application application, AirshipConfigOptions configOptions) {
        this.application = application;
        this.configOptions = configOptions;
    }

    public interface OnReadyCallback {
        void onAirshipReady(UAirship airship);
    }

    /**
     * Calls back at once on the caller's thread, unlike the real SDK, which calls back later, once
     * set up.
     */
    public static void takeOff(Application application, AirshipConfigOptions options, OnReadyCallback readyCallback) {
        sharedAirship = new UAirship(application, options);
        if (readyCallback != null) {
            readyCallback.onAirshipReady(sharedAirship);
        }
    }

    /**
     * Gives null before takeOff here; the real shared() throws instead.
     */
    public static UAirship shared() {
        return sharedAirship;
    }

    public static void land() {
        sharedAirship = null;
    }

    public AirshipConfigOptions getAirshipConfigOptions() {
        return configOptions;
    }

    public PushManager getPushManager() {
        return pushManager;
    }
}
