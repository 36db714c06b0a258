/*
 * Creates number and date formatters for steps, distances, dates and times, each following the
 * device's default locale.
 */
package com.solrodor.helpers

import java.text.DateFormat
import java.text.NumberFormat

/**
 * Formatters for the device's locale. Each call returns a new instance, since formatters are not
 * thread safe.
 */
object Formatters {

    /** Whole numbers with grouping, e.g. 12,345. */
    fun stepsFormatter(): NumberFormat = NumberFormat.getIntegerInstance()

    /** Two decimals with grouping, e.g. 1,234.57. */
    fun distanceFormatter(): NumberFormat {
        // The grouping and decimal separators come from the locale, so 1234.567 shows as 1,234.57
        // in English but 1.234,57 in German.
        val format = NumberFormat.getNumberInstance()
        format.minimumFractionDigits = 2
        // Setting both digit limits to 2 pads 3.5 to 3.50 and rounds longer fractions to two
        // places.
        format.maximumFractionDigits = 2
        return format
    }

    fun dateFormatter(): DateFormat = DateFormat.getDateInstance(DateFormat.MEDIUM)

    fun timeFormatter(): DateFormat = DateFormat.getTimeInstance(DateFormat.SHORT)

    /**
     * The pattern depends on the locale; only the MEDIUM date length and SHORT time length are
     * fixed here.
     */
    fun dateTimeFormatter(): DateFormat = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT)
}
