/*
 * Test helpers that poll rather than wait fixed times. until pumps Host.settle in 50 ms steps, and
 * runTo builds on it to follow started activities until the wanted screen is on top. The day
 * helpers take day bounds from DateHelpers.startOfDay so date-bound tests can sleep past a day
 * change.
 */
package com.solrodor.walkingchallenge.app

import android.app.Activity
import android.content.Intent
import com.solrodor.helpers.DateHelpers
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.Date

/**
 * Waits on what the app reaches rather than on fixed times (a slow machine answers later), and keeps the tests that
 * speak of "today" off midnight (the app reads the real clock).
 */
object Timing {
    /** Lets the app run (main looper, backend answers) until [condition] holds, at most [timeoutMs]; an exception
     * counts as "not yet". The assertions that follow tell what is missing. */
    fun until(timeoutMs: Long = 60_000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        // The condition is checked before each settle, so one already true returns without running
        // the app; when the time runs out the loop just stops and nothing fails here.
        while (!runCatching(condition).getOrDefault(false) && System.currentTimeMillis() < end) Host.settle(50)
    }

    /** [Host.run], going on until the screen on top is a [landing]: the app may wait for the backend (the theme)
     * longer than Host.run's window before it starts the next screen. */
    fun runTo(intent: Intent, landing: Class<out Activity>): Activity {
        var screen = Host.run(intent)
        until {
            // Each pass runs the activity the current screen started, or else one the application
            // started; the type is checked again after every 50 ms settle.
            if (!landing.isInstance(screen)) {
                (shadowOf(screen).nextStartedActivity ?: shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity)
                    ?.let { screen = Host.run(it) }
            }
            landing.isInstance(screen)
        }
        // If the time runs out first, the last screen reached is returned rather than the landing,
        // and the caller's assertions catch that.
        return screen
    }

    fun startOfToday(): Date = DateHelpers.startOfDay(Date(), 0)

    /** Near midnight, sleeps until the next [before] ms stay within one day and at least [after] ms of it are past. */
    fun awayFromMidnight(after: Long = 0, before: Long = 120_000) {
        val now = System.currentTimeMillis()
        val start = startOfToday().time
        val next = DateHelpers.startOfDay(Date(now), 1).time
        // With before at 120 s and 90 s left to midnight, next minus now is 90 s, under 120 s, so
        // the target is the next day's start plus after. Far from midnight the target is today's
        // start plus after, which has usually passed already.
        val until = if (next - now < before) next + after else start + after
        // The sleep goes one second beyond the target, and only when the target still lies ahead.
        if (until > now) Thread.sleep(until - now + 1000)
    }
}
