/*
 * Fitbit kind of server-connected tracker: it uses "fitbit" in the connect page paths and names
 * itself "Fitbit", the name isPaired compares with the stored paired device.
 */
package com.solrodor.devices

import android.app.Activity
import com.solrodor.services.device.DeviceService
import com.solrodor.walkingchallenge.app.R

/**
 * A Fitbit, connected through the backend's Fitbit connect page.
 */
class Fitbit(activity: Activity) : ServerConnectedTracker(activity, "fitbit") {
    override fun getName() = NAME

    /** Drops the pairing here and on the backend, so the next connect asks for a Fitbit again. */
    fun forget() {
        DeviceService(activity).unpairDevice()
        disconnect()
    }

    companion object {
        const val NAME = "Fitbit"
        val ICON = R.drawable.fitbit_logo
    }
}
