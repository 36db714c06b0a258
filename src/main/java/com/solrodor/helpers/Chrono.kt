/*
 * Holds a time as separate hours, minutes and seconds, and orders times by their total seconds.
 */
package com.solrodor.helpers

import java.util.Locale

/**
 * A race time in hours, minutes and seconds.
 */
class Chrono(val hours: Int, val minutes: Int, val seconds: Int) : Comparable<Chrono> {

    /**
     * For example 1 h 2 min 3 s gives 3600 + 120 + 3 = 3723. The parts are not normalised, so
     * Chrono(0, 75, 0) also gives 4500 and compares equal to Chrono(1, 15, 0).
     */
    val totalSeconds: Int
        get() = hours * 3600 + minutes * 60 + seconds

    /**
     * The time as hh:mm:ss, e.g. "00:45:00"; this is the value a virtual run ticket carries.
     */
    val description: String
        get() = String.format(Locale.US, "%02d:%02d:%02d", hours, minutes, seconds)

    override fun compareTo(other: Chrono): Int = totalSeconds.compareTo(other.totalSeconds)

    override fun toString(): String = description
}
