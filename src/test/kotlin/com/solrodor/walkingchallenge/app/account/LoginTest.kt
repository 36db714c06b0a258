/*
 * Covers login and password reset from the app's start. startAtLogin makes an event current,
 * records one earlier login and runs MainActivity until LoginActivity is on top. Accounts are made
 * beforehand on the stub backend with AccountKit.signUp. Results are checked in the app's stores
 * (UserService, login preferences, started activities) and by logging in to the backend directly.
 * A theme with single sign-on is put on the backend before start to check that the login screen
 * stays open.
 */
package com.solrodor.walkingchallenge.app.account

import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.widget.Button
import android.widget.EditText
import androidx.core.graphics.ColorUtils
import com.solrodor.model.TicketCodeType
import com.solrodor.services.EventService
import com.solrodor.services.qr.TicketCodeAnalyzerService
import com.solrodor.services.user.UserService
import com.solrodor.walkingchallenge.app.AppTestBase
import com.solrodor.walkingchallenge.app.ForgotActivity
import com.solrodor.walkingchallenge.app.Host
import com.solrodor.walkingchallenge.app.LoginActivity
import com.solrodor.walkingchallenge.app.LoginFragment
import com.solrodor.walkingchallenge.app.MainActivity
import com.solrodor.walkingchallenge.app.R
import com.solrodor.walkingchallenge.app.Timing
import com.solrodor.walkingchallenge.app.dashboard.DashboardActivity
import com.solrodor.walkingchallenge.app.pairing.ChooseTrackerActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Log in and forgot password, from the app's start for a user who logged in on this phone before. */
class LoginTest : AppTestBase() {
    private val app get() = RuntimeEnvironment.getApplication()

    private fun startAtLogin(eventId: Int): android.app.Activity {
        EventService(app).makeCurrent(EventService(app).allEvents!!.first { it.id == eventId })
        UserService(app).recordLogin()
        // runTo follows the screens the start opens, since the app may wait on the backend before
        // showing login.
        val screen = Timing.runTo(Intent(app, MainActivity::class.java), LoginActivity::class.java)
        assertEquals(LoginActivity::class.java, screen.javaClass)
        return screen
    }

    @Test
    fun wrongPasswordIsRefusedThenTheLoginStoresTheUserAndOpensTheNextScreenAlsoAfterALogOut() {
        AccountKit.signUp(backend, 1002, "bo@example.com", "walk1234")
        val login = startAtLogin(1002)
        // the themed buttons' labels read on the theme's primary colour
        for (id in listOf(R.id.loginbutton, R.id.forgotbutton)) {
            val button = login.findViewById<Button>(id)
            // 4.5 is the WCAG contrast minimum for normal text. The background is the button tint
            // list's default colour, the text its current colour.
            assertTrue(ColorUtils.calculateContrast(button.currentTextColor, button.backgroundTintList!!.defaultColor) >= 4.5)
        }
        AccountKit.type(login, R.id.email, "bo@example.com")
        // One extra character makes the password wrong; the wait ends when the error alert
        // appears.
        AccountKit.type(login, R.id.password, "walk12345")
        AccountKit.click(login, R.id.loginbutton) { AccountKit.alertShown() }
        assertTrue(AccountKit.alertTexts().containsAll(listOf("Login Error", "Invalid email or password")))
        AccountKit.press(DialogInterface.BUTTON_NEGATIVE)
        // A refused login stores no user.
        assertNull(UserService(app).currentUser)

        AccountKit.type(login, R.id.password, "walk1234")
        // The wait condition is that a successful login finishes the login screen.
        AccountKit.click(login, R.id.loginbutton) { login.isFinishing }
        val user = UserService(app).currentUser!!
        assertEquals(listOf("bo@example.com", "Bo"), listOf(user.email, user.firstName))
        assertEquals(1002, user.activeAttendance?.event?.id)
        // The count of two is the login recorded in startAtLogin plus this one.
        assertEquals(2, UserService(app).getNumLogins())
        // After success the password is kept in the login preferences under "password".
        assertEquals("walk1234", app.getSharedPreferences(LoginFragment.LOGIN_PREFS, Context.MODE_PRIVATE).getString("password", null))
        assertEquals(ChooseTrackerActivity::class.java.name, shadowOf(app).nextStartedActivity.component?.className)
        assertTrue(login.isFinishing)

        // logged out from the dashboard and in again in the same run: the profile and the event's codes are back
        shadowOf(Host.start(Intent(app, DashboardActivity::class.java)).get()).clickMenuItem(R.id.action_logout)
        // Logging out from the dashboard clears the current profile and starts a screen that leads
        // back to login.
        assertNull(UserService(app).currentProfile)
        val again = Timing.runTo(shadowOf(app).nextStartedActivity, LoginActivity::class.java)
        AccountKit.type(again, R.id.email, "bo@example.com")
        AccountKit.type(again, R.id.password, "walk1234")
        AccountKit.click(again, R.id.loginbutton) { again.isFinishing }
        assertNotNull(UserService(app).currentProfile)
        // The offline check of this code sees a regular ticket code again, so the event's codes
        // were restored by the second login.
        assertTrue(TicketCodeAnalyzerService(app).analyzeCodeOffline("BONUS-CARD-7").ticketCodeType is TicketCodeType.Regular)
    }

    @Test
    fun themeWithSingleSignOnStartsAtLoginAndStaysThereWithoutToken() {
        // The theme goes on the backend before the app starts, so the first theme download already
        // carries the sign-on config.
        backend.putTheme(1001, """{"id":2001,"eventId":1001,"ssoConfigs":[{"provider":"okta"}]}""")
        EventService(app).makeCurrent(EventService(app).allEvents!!.first { it.id == 1001 })
        val screen = Timing.runTo(Intent(app, MainActivity::class.java), LoginActivity::class.java)
        assertEquals(LoginActivity::class.java, screen.javaClass)
        // With no token, the login screen neither passes on nor finishes.
        assertFalse(screen.isFinishing)
    }

    @Test
    fun forgotPasswordMailsATokenAndResetsThePasswordWithIt() {
        AccountKit.signUp(backend, 1002, "cy@example.com", "walk1234")
        val login = startAtLogin(1002)
        AccountKit.click(login, R.id.forgotbutton)
        // The forgot button only records a start; the test starts ForgotActivity from that intent
        // itself.
        val forgot = Host.start(shadowOf(app).nextStartedActivity).get()
        assertEquals(ForgotActivity::class.java, forgot.javaClass)

        AccountKit.type(forgot, R.id.resetemail, "nobody@example.com")
        // An unknown email is refused with an alert, and the backend issues no token.
        AccountKit.click(forgot, R.id.tokenbutton) { AccountKit.alertShown() }
        assertTrue(AccountKit.alertTexts().contains("No user with this email"))
        AccountKit.press(DialogInterface.BUTTON_NEGATIVE)

        AccountKit.type(forgot, R.id.resetemail, "cy@example.com")
        AccountKit.click(forgot, R.id.tokenbutton) { AccountKit.alertShown() }
        assertTrue(AccountKit.alertTexts().contains("Reset Code Sent"))
        AccountKit.pressOk()
        // The token the backend issued is read from the stub, as a user would read it from the
        // mail.
        val token = backend.resetTokenFor("cy@example.com")
        assertNotNull(token)

        AccountKit.type(forgot, R.id.resetcode, token!!)
        AccountKit.type(forgot, R.id.newpassword, "fresh5678")
        AccountKit.type(forgot, R.id.newpasswordconfirmation, "fresh567")
        // A mismatched confirmation is caught on the phone with a field error and no alert, so a
        // fixed 1000 ms settle is used; the backend's token stays unchanged.
        AccountKit.click(forgot, R.id.resetbutton, 1000)
        assertEquals("Your passwords must match", forgot.findViewById<EditText>(R.id.newpasswordconfirmation).error)
        assertEquals(token, backend.resetTokenFor("cy@example.com"))

        AccountKit.type(forgot, R.id.newpasswordconfirmation, "fresh5678")
        AccountKit.click(forgot, R.id.resetbutton) { AccountKit.alertShown() }
        assertTrue(AccountKit.alertTexts().contains("Password Reset"))
        AccountKit.pressOk()
        assertTrue(forgot.isFinishing)
        // After the reset the old password is refused with 422 and the new one accepted.
        assertEquals(422, AccountKit.logIn(backend, "cy@example.com", "walk1234").first)
        assertEquals(200, AccountKit.logIn(backend, "cy@example.com", "fresh5678").first)
    }
}
