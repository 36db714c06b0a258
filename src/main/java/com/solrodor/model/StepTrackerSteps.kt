/*
 * A plain holder. date is lateinit, so reading it before it is set throws.
 */
package com.solrodor.model

import java.util.Date

/**
 * One reading of a tracker's step history: count steps in duration seconds from date on.
 */
class StepTrackerSteps {
    lateinit var date: Date
    var count: Int = 0
    var duration: Int = 0
}
