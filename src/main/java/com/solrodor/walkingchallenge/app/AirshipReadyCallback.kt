/*
 * Implements UAirship.OnReadyCallback: once the library reports ready, it logs the moment and
 * turns on user notifications through the push manager.
 */
package com.solrodor.walkingchallenge.app

import android.util.Log
import com.urbanairship.UAirship

/**
 * Runs once Urban Airship has taken off: the user's notifications are switched on.
 */
class AirshipReadyCallback : UAirship.OnReadyCallback {
    override fun onAirshipReady(airship: UAirship) {
        Log.i(TAG, "Airship ready")
        airship.pushManager.setUserNotificationsEnabled(true)
    }

    companion object {
        private val TAG = AirshipReadyCallback::class.java.simpleName
    }
}
