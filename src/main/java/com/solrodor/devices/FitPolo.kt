/*
 * Adapts the MokoSupport SDK to the app's tracker interfaces. seen stores the sighting, whose
 * address connect and isConnected pass to the SDK. History, battery, buzz, time and reset calls go
 * to the SDK singleton, and history records are turned into StepTrackerSteps.
 */
package com.solrodor.devices

import android.app.Activity
import com.fitpolo.support.MokoSupport
import com.solrodor.model.StepTrackerSteps
import com.solrodor.walkingchallenge.app.R
import java.util.Date
import java.util.UUID

/**
 * A FitPolo bracelet, driven through the MokoSupport SDK.
 */
class FitPolo(private val activity: Activity) : StepTracker, BLEDevice, BatteryPowered, Buzzable {
    override var delegate: StepTrackerDelegate? = null
    private var name = ""
    private var address = ""
    private var proximity = 0
    private var timeLastSeen: Date? = null

    /**
     * Looked up on every use, so the instance holds no SDK reference.
     */
    private val moko: MokoSupport
        get() = MokoSupport.getInstance()

    override fun getName() = name

    override fun getAddress() = address

    override fun getProximity() = proximity

    override fun getTimeLastSeen() = timeLastSeen

    /**
     * Asks the SDK about this address instead of keeping a local flag.
     */
    override fun isConnected() = moko.isConnDevice(activity, address)

    override fun seen(name: String, address: String, rssi: Int) {
        this.name = name
        this.address = address
        this.proximity = rssi
        timeLastSeen = Date()
    }

    /** A failed connect calls no handler; DeviceManager's timeout reports it. */
    override fun connect(handler: DeviceConnectionHandler?) {
        // Uses the address stored by seen, so a sighting must come before connect.
        moko.connDevice(activity, address, object : MokoSupport.ConnStateCallback {
            override fun onConnectSuccess() {
                timeLastSeen = Date()
                handler?.onComplete(this@FitPolo)
            }

            override fun onConnectFailure() {}
        })
    }

    override fun disconnect() {
        moko.disConnectBle()
    }

    override fun providesIntradaySteps() = true

    override fun startReadPedometerHistory(fromDate: Date) {
        delegate?.historyStepsProgress(this, 0.0, 0)
        // Progress is sent as 0 before the request and as 1 with the total afterwards. A last
        // record starting at 10:00:00 and lasting 900 s gives a reading date of 10:15:00;
        // durationSeconds is multiplied by 1000L to get milliseconds.
        moko.readSteps(fromDate) { records ->
            val steps = records.map { record ->
                val s = StepTrackerSteps()
                s.date = record.start
                s.count = record.count
                s.duration = record.durationSeconds
                s
            }
            // The reading date is the end of the last record, or fromDate when there is none.
            val last = records.lastOrNull()?.let { Date(it.start.time + it.durationSeconds * 1000L) } ?: fromDate
            delegate?.historyStepsProgress(this, 1.0, steps.sumOf { it.count })
            delegate?.historyStepsExtracted(this, steps, last)
        }
    }

    override fun stopReadPedometer() {}

    override fun readBatteryLevel(handler: (Int) -> Unit) {
        moko.readBattery { percent -> handler(percent) }
    }

    override fun buzzer(on: Boolean) {
        // Only switching on does anything, starting a shake; off is ignored.
        if (on) moko.shake()
    }

    override fun synchronizeTime() {
        moko.syncTime(Date())
    }

    override fun reset() {
        moko.reset()
    }

    companion object {
        val ICON = R.drawable.fitpolo

        @JvmField
        val serviceUUID: UUID = UUID.fromString("0000ffc0-0000-1000-8000-00805f9b34fb")
    }
}
