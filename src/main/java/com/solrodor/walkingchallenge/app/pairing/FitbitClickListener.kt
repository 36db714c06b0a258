/*
 * Handles a tap on the Fitbit option in the tracker chooser. A new Fitbit is stored as the
 * activity's pairingDevice before anything else. Then either the already-paired dialog is shown,
 * and its delegate carries on, or the fragment unpairs the current device and the Fitbit
 * connection starts with afterDeviceConnected.
 */
package com.solrodor.walkingchallenge.app.pairing

import android.util.Log
import android.view.View
import com.solrodor.devices.DeviceConnectionHandler
import com.solrodor.devices.Fitbit
import com.solrodor.helpers.Dialogs

/**
 * Pairs a Fitbit through the backend's connect page. When a Fitbit is already paired, the user is
 * asked first whether to forget it and connect another (FitbitClickListenerDelegate).
 */
class FitbitClickListener(val fragment: ChooseTrackerActivityFragment, val afterDeviceConnected: DeviceConnectionHandler) : View.OnClickListener {
    override fun onClick(v: View?) {
        Log.v(TAG, "Fitbit tracker selected")
        // The fragment must be attached to a ChooseTrackerActivity, because the unchecked cast
        // throws otherwise.
        val activity = fragment.activity as ChooseTrackerActivity
        val fitbit = Fitbit(activity)
        // The connect page's result reaches the tracker through pairingDevice.
        activity.pairingDevice = fitbit
        if (fitbit.isPaired) {
            val dialog = Dialogs.ErrorDialog().setErrorMessage("Fitbit already paired", "Forget it and connect another Fitbit?", true)
            dialog.delegate = FitbitClickListenerDelegate(this)
            dialog.show(activity.supportFragmentManager, "FITBIT_PAIRED")
        } else {
            // Only this branch unpairs straight away. When a Fitbit is already paired, nothing is
            // unpaired before the dialog is answered.
            fragment.unpair()
            fitbit.connect(afterDeviceConnected)
        }
    }

    companion object {
        private val TAG = FitbitClickListener::class.java.simpleName
    }
}
