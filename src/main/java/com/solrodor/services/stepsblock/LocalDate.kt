/*
 * Wraps a yyyy-MM-dd string that is normalised by parsing it and formatting it again, so equality,
 * hashing and ordering all use one canonical text. The Date constructor first formats in the
 * default time zone.
 */
package com.solrodor.services.stepsblock

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * A calendar day in the device's time zone. Its text form, yyyy-MM-dd, is what steps blocks store
 * in their localDate column, so days sort and group by it.
 */
class LocalDate(value: String) : Comparable<LocalDate> {

    constructor(date: Date) : this(format().format(date))

    /**
     * Midnight at the start of this day, in the device's time zone.
     */
    val dateValue: Date = format().parse(value)!!

    private val text: String = format().format(dateValue)

    val isToday: Boolean
        get() = this == LocalDate(Date())

    override fun toString(): String = text

    /**
     * Lexical order equals date order, because the pattern is fixed-width with the most
     * significant field first.
     */
    override fun compareTo(other: LocalDate): Int = text.compareTo(other.text)

    override fun equals(other: Any?): Boolean = other is LocalDate && other.text == text

    override fun hashCode(): Int = text.hashCode()

    companion object {
        private const val PATTERN = "yyyy-MM-dd"

        // SimpleDateFormat is not thread safe, so each use gets its own.
        private fun format() = SimpleDateFormat(PATTERN, Locale.US)
    }
}
