/*
 * A plain holder with no table mapping. totalSteps is a Long, unlike the Int counts elsewhere, so
 * large event totals fit.
 */
package com.solrodor.model

import java.util.Date

/**
 * An event's statistics as the backend computes them. For run events totalSteps counts the 5K
 * entries.
 */
class Stat {
    var totalSteps: Long = 0
    var ydayavg: Int = 0
    var ydayChamp: String? = null
    var eventStart: Date? = null
    var eventEnd: Date? = null
    var message: String? = null
    var updatedAt: Date? = null
}
