/*
 * Garmin kind of server-connected tracker: it uses "garmin" in the connect page paths and is
 * matched to the paired device by its name.
 */
package com.solrodor.devices

import android.app.Activity
import com.solrodor.walkingchallenge.app.R

/**
 * A Garmin, connected through the backend's Garmin connect page.
 */
class Garmin(activity: Activity) : ServerConnectedTracker(activity, "garmin") {
    override fun getName() = NAME

    companion object {
        const val NAME = "Garmin"
        val ICON = R.drawable.garmin_logo
    }
}
