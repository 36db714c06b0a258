/*
 * An ORMLite row for a challenge, holding its time window and feature flags. It also derives the
 * checks used to place steps: whether the event is running, whether a date falls on its first day,
 * and how many steps can fit since the start. Local day bounds come from Joda-Time in the default
 * time zone; a null startTime makes every check false or 0.
 */
package com.solrodor.model

import com.j256.ormlite.field.DatabaseField
import com.j256.ormlite.table.DatabaseTable
import org.joda.time.DateTime
import java.util.Date

/**
 * A challenge the app can be set up for. The id is the backend's.
 */
@DatabaseTable
class Event {

    @DatabaseField(id = true)
    var id: Int = 0

    @DatabaseField
    var name: String? = null

    @DatabaseField
    var title: String? = null

    /**
     * Higher priorities are listed first in the event selection.
     */
    @DatabaseField
    var priority: Int = 0

    /**
     * The moment the challenge starts.
     */
    @DatabaseField
    var startTime: Date? = null

    /**
     * The moment the challenge ends; null means open-ended.
     */
    @DatabaseField
    var endTime: Date? = null

    /**
     * Code an attendee must enter to pick this event; also sent along at registration.
     */
    @DatabaseField
    var activationCode: String? = null

    @DatabaseField
    var hasNoRegistration: Boolean = false

    @DatabaseField
    var hasNoSteps: Boolean = false

    @DatabaseField
    var hasBmi: Boolean = false

    @DatabaseField
    var usesChallengeProfile: Boolean = false

    /**
     * An activation code made only of whitespace counts as none, so no check is asked for.
     */
    val needsActivitionCodeCheck: Boolean
        get() = !activationCode.isNullOrBlank()

    /**
     * Start of the event's first day (local midnight of startTime). Steps placed before it belong
     * to the days before the event.
     */
    val eventStart: Date?
        get() = startTime?.let { DateTime(it).withTimeAtStartOfDay().toDate() }

    val isRunning: Boolean
        get() {
            val start = startTime ?: return false
            val now = Date()
            val end = endTime
            // Both ends are inclusive, so the exact start and end moments count as running; an
            // event with no startTime never runs.
            return !now.before(start) && (end == null || !now.after(end))
        }

    /**
     * True for a date on the calendar day the event starts.
     */
    fun isInFirstDay(date: Date): Boolean {
        // eventStart comes from withTimeAtStartOfDay, which gives the first valid moment of the
        // day even where a daylight saving change skips midnight.
        val dayStart = eventStart ?: return false
        // plusDays keeps the local time of day, so the first day is 23 or 25 hours long on a
        // daylight saving change.
        val nextDay = DateTime(dayStart).plusDays(1).toDate()
        // The range is half-open, so the next midnight itself is outside the first day.
        return !date.before(dayStart) && date.before(nextDay)
    }

    /**
     * The most steps that can belong to the event by the given date of its first day: what can be
     * walked from startTime until then at MAX_STEPS_PER_MINUTE. Steps of a first-day block above
     * this were taken before the start and go to the previous day.
     */
    fun maxAllowedStepCount(date: Date): Long {
        val start = startTime ?: return 0
        val elapsedMillis = date.time - start.time
        if (elapsedMillis <= 0) return 0
        // For example, 30 minutes after the start gives 1,800,000 ms × 200 / 60,000 = 6,000 steps.
        // The division rounds down, and at or before startTime the result is 0.
        return elapsedMillis * MAX_STEPS_PER_MINUTE / 60000
    }

    /**
     * The event list shows this.
     */
    override fun toString(): String {
        // The title comes first, then the name, then an empty string, so a list row never shows
        // "null".
        return title ?: name ?: ""
    }

    companion object {
        /**
         * A sprinter's cadence; nobody walks more steps than this in a minute.
         */
        const val MAX_STEPS_PER_MINUTE = 200L
    }
}
