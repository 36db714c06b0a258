/*
 * Simulates a step tracker with no hardware. Connect and disconnect only flip a flag, and connect
 * reports completion at once. A history read sends progress to the delegate, then after one second
 * fabricates random step samples from the requested date up to now. It hands them to the delegate
 * along with the time just past the last sample.
 */
package com.solrodor.devices.mock

import android.app.Activity
import com.solrodor.devices.ConnectedDevice
import com.solrodor.devices.DeviceConnectionHandler
import com.solrodor.devices.StepTracker
import com.solrodor.devices.StepTrackerDelegate
import com.solrodor.model.StepTrackerSteps
import io.bloco.faker.Faker
import java.util.Date
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.joda.time.DateTime
import org.joda.time.Minutes

class MockTracker(context: Activity?): StepTracker, ConnectedDevice {
    override var delegate: StepTrackerDelegate? = null
    private var isConnected = false
    override fun isConnected() = isConnected
    private val timeLastSeen = Date()
    override fun getTimeLastSeen() = timeLastSeen
    override fun getName() = MockTracker.name
    override fun connect(handler: DeviceConnectionHandler?) {
        isConnected = true
        handler?.onComplete(this)
    }

    override fun disconnect() {
        isConnected = false
    }

    override fun getAddress() = ""
    override fun getProximity() = 0

    override fun providesIntradaySteps() = true
    override fun startReadPedometerHistory(fromDate: Date) {
        delegate?.historyStepsProgress(this, 0.0, 0)
        delegate?.historyStepsProgress(this, 1.0, 0)
        // The later delegate callbacks run on a GlobalScope coroutine, not on the caller's thread,
        // and only after the two progress calls above have returned.
        GlobalScope.launch {
            delay(1000)
            generateSteps(fromDate)
        }
    }
    override fun stopReadPedometer() {}
    override fun buzzer(on: Boolean) {}
    override fun reset() {}

    private fun generateSteps(startDate: Date) {
        delegate?.historyStepsProgress(this, 5.0, 0)
        val faker = Faker()
        var last = startDate
        // There are six samples per whole minute, spaced ten seconds apart: a start 5 minutes ago
        // gives 30 samples and moves last forward by 300,000 ms.
        val samples = Minutes.minutesBetween(DateTime(startDate), DateTime(Date())).minutes * 6
        var steps = emptyList<StepTrackerSteps>()
        // A start in the future or less than a minute ago yields an empty list, and last stays
        // equal to startDate.
        if (samples > 0) {
            (1..samples).forEach {
                val s = StepTrackerSteps()
                s.count = faker.number.positive(minSteps, maxSteps)
                s.duration = faker.number.positive(1, 59)
                s.date = last
                last = Date(last.time + 10000)
                steps = steps + s
            }
        }

        delegate?.historyStepsExtracted(this, steps, last)
    }

    companion object {
        val name = "Mock"
        const val minSteps = 1
        const val maxSteps = 20
    }
}
