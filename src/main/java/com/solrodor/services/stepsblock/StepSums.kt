/*
 * Keeps a TreeMap keyed by LocalDate, so iteration and index lookups run oldest first. normalize
 * fills gaps in place and returns the same object for chaining.
 */
package com.solrodor.services.stepsblock

import java.util.Calendar
import java.util.Date
import java.util.TreeMap

/**
 * Step totals per day, ordered from the oldest day (index 0) to the newest.
 */
class StepSums {
    private val sums = TreeMap<LocalDate, Int>()

    fun put(date: LocalDate, count: Int) {
        sums[date] = count
    }

    operator fun get(date: LocalDate): Int? = sums[date]

    fun size(): Int = sums.size

    /**
     * Walks the keys up to i on every call; an i outside 0 until size() throws.
     */
    fun getDateAtIndex(i: Int): LocalDate = sums.keys.elementAt(i)

    /**
     * Gives every day from the oldest stored day up to today (or the newest stored day, if later)
     * an entry, with 0 steps for days without one. With nothing stored only today is added.
     */
    fun normalize(): StepSums {
        val today = LocalDate(Date())
        val first = if (sums.isEmpty()) today else minOf(sums.firstKey(), today)
        val last = if (sums.isEmpty()) today else maxOf(sums.lastKey(), today)
        val calendar = Calendar.getInstance()
        calendar.time = first.dateValue
        var day = first
        // Example: with only the day three days ago stored, the loop adds two days ago, yesterday
        // and today at 0, leaving four entries.
        while (day <= last) {
            if (!sums.containsKey(day)) sums[day] = 0
            calendar.add(Calendar.DAY_OF_MONTH, 1)
            day = LocalDate(calendar.time)
        }
        return this
    }

    override fun equals(other: Any?): Boolean = other is StepSums && other.sums == sums

    override fun hashCode(): Int = sums.hashCode()
}
