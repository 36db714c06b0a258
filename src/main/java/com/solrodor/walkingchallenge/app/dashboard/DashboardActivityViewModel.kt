/*
 * Shared dashboard state kept in plain vars, which callers must fill in. Only the battery figures
 * are LiveData, so views bound to them update when updateBatteryPower runs.
 */
package com.solrodor.walkingchallenge.app.dashboard

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.solrodor.services.device.DeviceService
import com.solrodor.services.sparkband.StepTrackerService
import com.solrodor.services.stepsblock.StepSums

/**
 * State of the dashboard shared by DashboardActivity and its fragments: the services, the step
 * sums and pager position last presented, and the battery figures fragment_dashboard binds.
 */
class DashboardActivityViewModel : ViewModel() {
    var deviceService: DeviceService? = null
    var bandService: StepTrackerService? = null
    var currentSums = StepSums()
    /**
     * The pager position last shown.
     */
    var currentItem = 0

    val batteryPercent = MutableLiveData<Int>()
    val batteryLabel = MutableLiveData<String>()

    /**
     * Shows the battery level stored for the paired device.
     */
    fun updateBatteryPower() {
        // With no service, no paired device or no battery figure, it returns before touching the
        // LiveData, so the previous values stay. A level of 80 gives "Battery 80%".
        val percent = deviceService?.pairedDevice?.batteryPercent ?: return
        batteryPercent.value = percent
        batteryLabel.value = "Battery $percent%"
    }
}
