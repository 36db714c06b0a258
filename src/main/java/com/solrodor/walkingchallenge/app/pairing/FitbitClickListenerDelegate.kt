package com.solrodor.walkingchallenge.app.pairing

import android.app.Activity
import com.solrodor.devices.Fitbit
import com.solrodor.helpers.Dialogs

/**
 * OK forgets the stored Fitbit and restarts pairing with the same handler. Cancel leaves
 * everything unchanged.
 */
class FitbitClickListenerDelegate(private val clickListener: FitbitClickListener):
    Dialogs.DialogDelegate {
    override fun onOk() {
        // Forget devices if possible
        val activity = clickListener.fragment.activity as Activity
        val fitbit = Fitbit(activity)
        fitbit.forget()
        // Prompt user to choose device again
        fitbit.connect(clickListener.afterDeviceConnected)
    }

    override fun onCancel() {
        // Nothing to do here
    }
}
