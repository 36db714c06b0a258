/*
 * Receives a StepTracker's history reading: progress calls first, then historyStepsExtracted with
 * the steps and the reading date.
 */
package com.solrodor.devices

import com.solrodor.model.StepTrackerSteps
import java.util.Date

interface StepTrackerDelegate {
    /** progress runs from 0 (started) to 1 (read); stepCount is the steps read so far. */
    fun historyStepsProgress(tracker: StepTracker, progress: Double, stepCount: Int)

    /** A null lastReadingDate means the history could not be read. */
    fun historyStepsExtracted(tracker: StepTracker, steps: List<StepTrackerSteps>, lastReadingDate: Date?)
}
