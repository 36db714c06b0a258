/*
 * Works out day bounds in the device's default time zone with Calendar, and checks for today on
 * top of them.
 */
package com.solrodor.helpers

import java.util.Calendar
import java.util.Date

object DateHelpers {

    /**
     * True when the date falls on the current day in the device's time zone; false for null.
     */
    fun isToday(date: Date?): Boolean {
        if (date == null) return false
        // Today is the half-open range from this midnight up to the next one, so a date exactly at
        // the next midnight already counts as tomorrow.
        val start = startOfDay(Date(), 0)
        val end = startOfDay(Date(), 1)
        return date >= start && date < end
    }

    /**
     * This is plain epoch arithmetic. Adding 86,400,000 ms moves 24 hours, which is not one
     * calendar day across a daylight saving change; a negative value goes back.
     */
    fun addMilliSeconds(date: Date, milliSeconds: Long): Date {
        return Date(date.time + milliSeconds)
    }

    /**
     * Midnight at the start of the date's day, moved by offsetDays days (negative goes back).
     */
    fun startOfDay(date: Date, offsetDays: Int): Date {
        val calendar = Calendar.getInstance()
        calendar.time = date
        calendar.set(Calendar.HOUR_OF_DAY, 0)
        calendar.set(Calendar.MINUTE, 0)
        calendar.set(Calendar.SECOND, 0)
        calendar.set(Calendar.MILLISECOND, 0)
        // The days are added after the time is zeroed, so the result stays at local midnight
        // across daylight saving changes; offset 1 from any moment of a day gives the next day's
        // 00:00.
        calendar.add(Calendar.DAY_OF_MONTH, offsetDays)
        return calendar.time
    }
}
