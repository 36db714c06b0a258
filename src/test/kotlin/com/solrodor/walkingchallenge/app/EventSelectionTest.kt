/*
 * Tests event selection against the stub backend, starting MainActivity through Host.run. pick
 * taps the row whose text equals the title, then the next button. The first test checks that a
 * wrong activation code sets no event and starts nothing. The right code makes the event current,
 * finishes the screen and leads to a registration screen with the event's theme installed. The
 * second test checks that an event without a code reaches login even after the backend is stopped.
 */
package com.solrodor.walkingchallenge.app

import android.app.Activity
import android.content.Intent
import android.widget.ListView
import androidx.fragment.app.FragmentActivity
import com.solrodor.services.EventService
import com.solrodor.services.ThemeService
import com.solrodor.walkingchallenge.app.account.AccountKit
import com.solrodor.walkingchallenge.app.account.AccountSettingsActivity
import com.solrodor.walkingchallenge.app.eventselection.EventSelectionFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Choosing the event on the start screen, with its activation code where it asks for one. */
class EventSelectionTest : AppTestBase() {
    private val app get() = RuntimeEnvironment.getApplication()

    private fun pick(screen: Activity, title: String) {
        val list = screen.findViewById<ListView>(R.id.eventList)
        // first throws NoSuchElementException when no row matches, so a missing event fails the
        // test with that exception rather than an assertion.
        shadowOf(list).performItemClick((0 until list.adapter.count).first { list.adapter.getItem(it).toString() == title })
        AccountKit.click(screen, R.id.nextButton)
    }

    @Test
    fun eventWithActivationCodeIsMadeCurrentAndTheRestartedAppInstallsItsThemeAndAsksToRegister() {
        // The theme is registered before the app starts, under the same event id that is later
        // expected to be current.
        backend.putTheme(1001, """{"id":2001,"eventId":1001,"primaryColor":"#00838F","secondaryColor":"#EF6C00"}""")
        val screen = Host.run(Intent(app, MainActivity::class.java))

        pick(screen, "Team Step Challenge 2026")
        assertTrue(AccountKit.alertTexts().contains("This challenge requires an activation code"))
        AccountKit.alertField(R.id.password).setText("STEPUP25")
        AccountKit.pressOk()
        // With the first code nothing is made current and no activity is started, so the screen
        // stays for another attempt.
        assertNull(EventService(app).currentEvent)
        assertNull(shadowOf(app).nextStartedActivity)

        // The code dialog is opened again from the next button for the second attempt.
        AccountKit.click(screen, R.id.nextButton)
        AccountKit.alertField(R.id.password).setText("STEPUP26")
        AccountKit.pressOk()
        assertEquals(1001, EventService(app).currentEvent?.id)
        assertTrue(screen.isFinishing)

        val landed = Timing.runTo(shadowOf(app).nextStartedActivity, AccountSettingsActivity::class.java)
        assertEquals(AccountSettingsActivity::class.java, landed.javaClass)
        assertTrue(landed.intent.getBooleanExtra("IsRegistration", false))
        // The expected value is the theme's primaryColor #00838F with full alpha, which shows that
        // the fetched theme was installed.
        assertEquals(0xFF00838F.toInt(), ThemeService(app).currentTheme.primaryColorId)
    }

    @Test
    fun eventWithoutCodeNeedsNoDialogAndWithoutRegistrationLandsOnLoginEvenWhenTheThemeCannotBeFetched() {
        val screen = Host.run(Intent(app, MainActivity::class.java))
        pick(screen, "Virtual 5K Run")
        assertEquals(1003, EventService(app).currentEvent?.id)

        // Stopped after the event is chosen but before the next activity runs, so no later backend
        // call made by that activity can be answered.
        backend.stop()
        val landed = Timing.runTo(shadowOf(app).nextStartedActivity, LoginActivity::class.java)
        assertEquals(LoginActivity::class.java, landed.javaClass)
        assertFalse(landed.isFinishing)
    }

    @Test
    fun theEventListShowsInAContainerToo() {
        val host = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        // commitNow adds the fragment at once, and the idle then runs the work it posted to the
        // main looper.
        host.supportFragmentManager.beginTransaction().add(android.R.id.content, EventSelectionFragment()).commitNow()
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertTrue(Host.texts(host.window.decorView).contains("Virtual 5K Run"))
    }
}
