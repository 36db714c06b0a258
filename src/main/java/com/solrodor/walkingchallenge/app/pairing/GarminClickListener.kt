/*
 * Handles a tap on the Garmin option without asking anything. It always unpairs the current device
 * through the fragment, stores a new Garmin as the activity's pairingDevice and starts its
 * connection with afterDeviceConnected.
 */
package com.solrodor.walkingchallenge.app.pairing

import android.util.Log
import android.view.View
import com.solrodor.devices.DeviceConnectionHandler
import com.solrodor.devices.Garmin

/**
 * Pairs a Garmin through the backend's connect page.
 */
class GarminClickListener(val fragment: ChooseTrackerActivityFragment, val afterDeviceConnected: DeviceConnectionHandler) : View.OnClickListener {
    override fun onClick(v: View?) {
        Log.v(TAG, "Garmin tracker selected")
        fragment.unpair()
        // The fragment must be attached to a ChooseTrackerActivity, because the cast throws
        // otherwise.
        val activity = fragment.activity as ChooseTrackerActivity
        val garmin = Garmin(activity)
        // The connect page's result reaches the tracker through pairingDevice.
        activity.pairingDevice = garmin
        garmin.connect(afterDeviceConnected)
    }

    companion object {
        private val TAG = GarminClickListener::class.java.simpleName
    }
}
