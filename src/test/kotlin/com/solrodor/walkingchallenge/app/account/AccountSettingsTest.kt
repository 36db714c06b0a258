/*
 * Covers the account settings screen and leaving an event, for a user registered to event 1002.
 * openSettings waits for the user to be stored and runs the app to its login screen. It then
 * empties the queue of started activities, runs the stored hook and opens AccountSettingsActivity.
 * The tests check the screen's contents, saving edits to the backend, and the bundled pages. They
 * also cover leaving the event, which wipes user, steps and event and starts over at event
 * selection.
 */
package com.solrodor.walkingchallenge.app.account

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.widget.EditText
import android.widget.TextView
import com.solrodor.helpers.WebViewActivity
import com.solrodor.model.User
import com.solrodor.services.EventService
import com.solrodor.services.stepsblock.StepsBlockService
import com.solrodor.services.user.UserService
import com.solrodor.walkingchallenge.app.AppTestBase
import com.solrodor.walkingchallenge.app.Host
import com.solrodor.walkingchallenge.app.LoginActivity
import com.solrodor.walkingchallenge.app.MainActivity
import com.solrodor.walkingchallenge.app.R
import com.solrodor.walkingchallenge.app.Timing
import com.solrodor.walkingchallenge.app.eventselection.UnknownEventActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.net.URL
import java.util.Date

/** Account settings and leaving the event, for a registered user of event 1002. */
class AccountSettingsTest : AppTestBase() {
    private val app get() = RuntimeEnvironment.getApplication()

    /** A user registered on this phone; the app started once (theme downloaded); then the settings screen opened. */
    private fun openSettings(stored: () -> Unit = {}): Activity {
        EventService(app).makeCurrent(EventService(app).allEvents!!.first { it.id == 1002 })
        UserService(app).registerUser(User().apply {
            email = "cy@example.com"; firstName = "Cy"; lastName = "Dee"; nickName = "cyd"
            password = "walk1234"; passwordConfirmation = "walk1234"
        }, null)
        // Registration answers later, so the test waits for the stored user rather than for a
        // fixed time.
        Timing.until { UserService(app).currentUser != null }
        Timing.runTo(Intent(app, MainActivity::class.java), LoginActivity::class.java)
        // Without clearing, the starts made on the way to login would be what nextStartedActivity
        // returns in the tests below.
        shadowOf(app).clearNextStartedActivities()
        // The hook runs before the screen is created, so what it stores is what the screen reads
        // on opening.
        stored()
        val settings = Host.start(Intent(app, AccountSettingsActivity::class.java)).get()
        Host.settle(300)
        return settings
    }

    @Test
    fun userAndSyncStatusAreShownEditsWithACountryAreSavedToTheBackendAndTermsOpenInTheWebView() {
        val settings = openSettings {
            // The two blocks, two hours and one hour back, are what the Sync Status line below is
            // computed from.
            StepsBlockService(app).persistStepsBlock(Date(System.currentTimeMillis() - 7200000), 600, 600, false, 77)
            StepsBlockService(app).persistStepsBlock(Date(System.currentTimeMillis() - 3600000), 1200, 600, false)
        }
        val firstname = settings.findViewById<EditText>(R.id.firstname)
        assertEquals("cy@example.com", settings.findViewById<EditText>(R.id.email).text.toString())
        assertEquals("Cy", firstname.text.toString())
        assertEquals("Currently attending Open Walking Challenge", settings.findViewById<TextView>(R.id.attending).text)
        assertEquals("Sync Status: 33%", settings.findViewById<TextView>(R.id.stepsuploaded).text)
        // Fields start read-only. The first edit press enables them, and a later press submits
        // them.
        assertFalse(firstname.isEnabled)

        shadowOf(settings).clickMenuItem(R.id.action_edit)
        assertTrue(firstname.isEnabled)
        AccountKit.click(settings, R.id.countryname)
        val countries = AccountKit.alert().listView
        // The country is found by its item value, so the test does not depend on where Canada sits
        // in the list.
        shadowOf(countries).performItemClick((0 until countries.adapter.count).first { countries.adapter.getItem(it) == "Canada" })
        Host.settle(300)
        // With a required field emptied, the next edit press shows the required-fields alert
        // instead of saving.
        AccountKit.type(settings, R.id.nickname, "")
        shadowOf(settings).clickMenuItem(R.id.action_edit)
        Host.settle(300)
        assertTrue(AccountKit.alertTexts().contains("Please complete required fields"))
        AccountKit.press(DialogInterface.BUTTON_NEGATIVE)

        AccountKit.type(settings, R.id.nickname, "cyd")
        AccountKit.type(settings, R.id.firstname, "Cyrus")
        shadowOf(settings).clickMenuItem(R.id.action_edit)
        Timing.until { !firstname.isEnabled } // saved once the backend took it
        val user = UserService(app).currentUser!!
        assertEquals(listOf("Cyrus", "Canada", "CA"), listOf(user.firstName, user.country, user.countryCode2))
        // Logging in straight to the backend shows the edit reached it, not just the local store.
        val (status, answer) = AccountKit.logIn(backend, "cy@example.com", "walk1234")
        assertEquals(200, status)
        // The body is the assertion message, so a failure shows what the backend returned.
        assertTrue(answer, answer.contains("\"firstName\":\"Cyrus\"") && answer.contains("\"countryCode2\":\"CA\""))
        assertFalse(firstname.isEnabled)

        // both links open a page that the app ships
        for ((id, title, page) in listOf(Triple(R.id.terms, "Terms Of Use", "terms.html"), Triple(R.id.policy, "Privacy Policy", "privacy.html"))) {
            AccountKit.click(settings, id)
            val web = shadowOf(app).nextStartedActivity
            assertEquals(WebViewActivity::class.java.name, web.component?.className)
            assertEquals(title, web.getStringExtra("Title"))
            // Only the path is compared, which leaves scheme and host open.
            assertEquals("/android_asset/$page", URL(web.getStringExtra("ContentUrl")).path)
            // open throws for a missing asset, so this proves the page ships with the app.
            app.assets.open(page).close()
        }
    }

    @Test
    fun leavingTheEventWarnsOfUnsyncedStepsThenWipesTheSessionAndStartsOver() {
        val settings = openSettings()
        // The warning quotes these 1200 steps.
        StepsBlockService(app).persistStepsBlock(Date(), 1200, 600, false)

        AccountKit.click(settings, R.id.attend)
        assertTrue(AccountKit.alertTexts().toString(), AccountKit.alertTexts().contains("You will lose 1200 unsynced steps"))
        // The negative button cancels: user and event stay, and no activity is started.
        AccountKit.press(DialogInterface.BUTTON_NEGATIVE)
        assertNotNull(UserService(app).currentUser)
        assertEquals(1002, EventService(app).currentEvent?.id)
        assertNull(shadowOf(app).nextStartedActivity)

        AccountKit.click(settings, R.id.attend)
        // Confirming wipes user, unsynced steps and event. It then finishes the settings screen
        // and starts one that resolves to event selection.
        AccountKit.pressOk()
        assertNull(UserService(app).currentUser)
        assertEquals(0L, StepsBlockService(app).countSteps(false))
        assertNull(EventService(app).currentEvent)
        assertTrue(settings.isFinishing)
        val start = Host.run(shadowOf(app).nextStartedActivity)
        assertEquals(UnknownEventActivity::class.java, start.javaClass)
    }

    @Test
    fun switchingEventOnTheLoginScreenWithNothingPendingAsksNothing() {
        EventService(app).makeCurrent(EventService(app).allEvents!!.first { it.id == 1001 })
        // recordLogin counts a login on this phone, so MainActivity goes to login rather than to
        // the registration form.
        UserService(app).recordLogin()
        val login = Timing.runTo(Intent(app, MainActivity::class.java), LoginActivity::class.java)
        // With nothing pending, the switch clears the event at once and shows no dialog.
        shadowOf(login).clickMenuItem(R.id.action_switch_event)
        Host.settle(300)
        assertNull(EventService(app).currentEvent)
        assertEquals(UnknownEventActivity::class.java, Host.run(shadowOf(app).nextStartedActivity).javaClass)
    }
}
