/*
 * Each test makes a seeded event current, lands any running UAirship and calls MyApp.onCreate
 * again. It then reads UAirship.shared() to see whether the start took off. Event 1001's theme
 * yields an instance with the seed key, the secret, a non-production config and user notifications
 * on. Event 1002 leaves none.
 */
package com.solrodor.walkingchallenge.app

import com.solrodor.services.EventService
import com.urbanairship.UAirship
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment

/** When the app starts with a current event whose theme has push settings, MyApp takes off Urban Airship. */
class PushRegistrationTest : AppTestBase() {
    private val app get() = RuntimeEnvironment.getApplication() as MyApp

    /** The next process start: Android creates the application again. */
    private fun restartWithEvent(id: Int) {
        // Landing first drops an instance from an earlier start, so UAirship.shared() afterwards
        // reflects only this onCreate.
        UAirship.land()
        // The current event must be stored before onCreate, which decides from it; first throws if
        // the seeded list lacks the id.
        EventService(app).makeCurrent(EventService(app).allEvents!!.first { it.id == id })
        app.onCreate()
    }

    /**
     * Landing after every test keeps a taken-off instance from leaking into the next test's null
     * check.
     */
    @After
    fun land() = UAirship.land()

    @Test
    fun themeWithPushSettingsTakesOffAndTheReadyCallbackEnablesNotifications() {
        restartWithEvent(1001)
        val airship = UAirship.shared()!!
        assertEquals("seed-app-key", airship.airshipConfigOptions.appKey)
        assertEquals("seed-app-secret", airship.airshipConfigOptions.appSecret)
        assertFalse(airship.airshipConfigOptions.inProduction)
        assertTrue(airship.pushManager.isUserNotificationsEnabled)
    }

    @Test
    fun themeWithoutPushSettingsDoesNotTakeOff() {
        restartWithEvent(1002)
        assertNull(UAirship.shared())
    }
}
