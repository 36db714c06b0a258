/*
 * Contract for reading a tracker's recorded steps; results arrive through the delegate instead of
 * as return values, so the delegate must be set before reading.
 */
package com.solrodor.devices

import java.util.Date

/**
 * A device that records steps and hands its history to its delegate.
 */
interface StepTracker {
    var delegate: StepTrackerDelegate?

    fun providesIntradaySteps(): Boolean

    /** Reads the steps recorded from fromDate on; the delegate gets progress and then the steps. */
    fun startReadPedometerHistory(fromDate: Date)

    fun stopReadPedometer()

    fun buzzer(on: Boolean)

    /** Clears what the tracker has stored. */
    fun reset()
}
