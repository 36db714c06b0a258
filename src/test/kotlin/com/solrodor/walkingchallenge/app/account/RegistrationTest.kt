/*
 * Covers registration from the app's start with no earlier login. Here MainActivity leads to
 * AccountSettingsActivity, which serves as the registration form. Each test fills the form through
 * AccountKit and checks the phone-side checks for missing fields and mismatched passwords. It then
 * registers and confirms the account by logging in to the stub backend and by reading UserService
 * and the login preferences. Other tests cover refusals that store nothing and the challenge
 * profile form.
 */
package com.solrodor.walkingchallenge.app.account

import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.widget.EditText
import android.widget.Spinner
import com.google.android.material.textfield.TextInputLayout
import com.solrodor.services.EventService
import com.solrodor.services.user.UserService
import com.solrodor.walkingchallenge.app.AppTestBase
import com.solrodor.walkingchallenge.app.LoginFragment
import com.solrodor.walkingchallenge.app.MainActivity
import com.solrodor.walkingchallenge.app.R
import com.solrodor.walkingchallenge.app.Timing
import com.solrodor.walkingchallenge.app.pairing.ChooseTrackerActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** A new user registers from the app's start (event 1001 chosen: groups, a custom field, an activation code). */
class RegistrationTest : AppTestBase() {
    private val app get() = RuntimeEnvironment.getApplication()

    @Test
    fun registrationIsRefusedUntilTheFormIsCompleteThenCreatesAndStoresTheUser() {
        EventService(app).makeCurrent(EventService(app).allEvents!!.first { it.id == 1001 })
        val form = Timing.runTo(Intent(app, MainActivity::class.java), AccountSettingsActivity::class.java)
        assertEquals(AccountSettingsActivity::class.java, form.javaClass)
        // The custom field's hint comes from event 1001's configuration.
        assertEquals("Employee ID", form.findViewById<EditText>(R.id.custom1).hint)

        AccountKit.type(form, R.id.email, "ann@example.com")
        AccountKit.type(form, R.id.firstname, "Ann")
        AccountKit.type(form, R.id.companyname, "Acme")
        AccountKit.type(form, R.id.custom1, "E-42")
        AccountKit.type(form, R.id.nickname, "annie")
        // The group stored later, Blue Team, comes from this spinner position.
        form.findViewById<Spinner>(R.id.groupSpinner).setSelection(2)
        AccountKit.type(form, R.id.password, "secret1")
        // The passwords differ on purpose, but the missing last name is reported first.
        AccountKit.type(form, R.id.confirmpassword, "secret2")
        AccountKit.click(form, R.id.register)
        assertEquals("Last Name is required", form.findViewById<EditText>(R.id.lastname).error)
        // A missing field gets both a field error and the required-fields alert.
        assertTrue(AccountKit.alertTexts().contains("Please complete required fields"))
        AccountKit.press(DialogInterface.BUTTON_NEGATIVE)

        AccountKit.type(form, R.id.lastname, "Aker")
        AccountKit.click(form, R.id.register)
        assertEquals("Your passwords must match", form.findViewById<EditText>(R.id.confirmpassword).error)
        // A 422 from the backend shows the mismatched form sent nothing.
        assertEquals(422, AccountKit.logIn(backend, "ann@example.com", "secret1").first)

        AccountKit.type(form, R.id.confirmpassword, "secret1")
        AccountKit.click(form, R.id.register) { form.isFinishing }
        val (status, answer) = AccountKit.logIn(backend, "ann@example.com", "secret1")
        assertEquals(200, status)
        // The group and the custom field both reached the backend.
        assertTrue(answer, answer.contains("\"group\":\"Blue Team\"") && answer.contains("\"custom1\":\"E-42\""))
        val user = UserService(app).currentUser!!
        assertEquals(listOf("ann@example.com", "Aker", "Blue Team"), listOf(user.email, user.lastName, user.group))
        assertEquals(1001, user.activeAttendance?.event?.id)
        // After registering, the email is kept in the login preferences.
        assertEquals("ann@example.com", app.getSharedPreferences(LoginFragment.LOGIN_PREFS, Context.MODE_PRIVATE).getString("email", null))
        assertEquals(ChooseTrackerActivity::class.java.name, shadowOf(app).nextStartedActivity.component?.className)
        assertTrue(form.isFinishing)
    }

    @Test
    fun registrationRefusedByTheBackendShowsItsMessageAndStoresNothing() {
        // The account exists on the backend first, so the app's registration with the same email
        // is refused.
        AccountKit.signUp(backend, 1002, "taken@example.com", "walk1234")
        EventService(app).makeCurrent(EventService(app).allEvents!!.first { it.id == 1002 })
        val form = Timing.runTo(Intent(app, MainActivity::class.java), AccountSettingsActivity::class.java)
        AccountKit.type(form, R.id.email, "taken@example.com")
        AccountKit.type(form, R.id.firstname, "Tom")
        AccountKit.type(form, R.id.lastname, "Tay")
        AccountKit.type(form, R.id.nickname, "tt")
        AccountKit.type(form, R.id.password, "secret1")
        AccountKit.type(form, R.id.confirmpassword, "secret1")
        AccountKit.click(form, R.id.register) { AccountKit.alertShown() }
        assertTrue(AccountKit.alertTexts().toString(), AccountKit.alertTexts().contains("Email has already been taken"))
        // with no current event stored, the backend's answer is shown as well
        AccountKit.pressOk()
        // The events are deleted while the form stays open, so the second register is sent without
        // a current event.
        EventService(app).deleteAllEvents()
        AccountKit.click(form, R.id.register) { AccountKit.alertShown() }
        assertTrue(AccountKit.alertTexts().toString(), AccountKit.alertTexts().contains("Unknown event"))
        // Neither refusal stored a user or started a screen.
        assertNull(UserService(app).currentUser)
        assertNull(shadowOf(app).nextStartedActivity)
    }

    @Test
    fun challengeProfileFormRegistersWithNameAndPassword() {
        // usesChallengeProfile is set on the event object before it becomes current, so the form
        // opens in its challenge profile layout without nickname or company.
        EventService(app).makeCurrent(EventService(app).allEvents!!.first { it.id == 1002 }.apply { usesChallengeProfile = true })
        val form = Timing.runTo(Intent(app, MainActivity::class.java), AccountSettingsActivity::class.java)
        AccountKit.type(form, R.id.email, "dee@example.com")
        AccountKit.type(form, R.id.firstname, "Dee")
        AccountKit.type(form, R.id.lastname, "Dow")
        AccountKit.type(form, R.id.password, "secret1")
        AccountKit.type(form, R.id.confirmpassword, "secret9")
        AccountKit.click(form, R.id.register)
        // On this form the mismatch error sits on the TextInputLayout, not on the EditText.
        assertEquals("Your passwords must match", form.findViewById<TextInputLayout>(R.id.confirmpassword_layout).error)

        AccountKit.type(form, R.id.confirmpassword, "secret1")
        AccountKit.click(form, R.id.register) { form.isFinishing }
        assertEquals(200, AccountKit.logIn(backend, "dee@example.com", "secret1").first)
        assertEquals("Dow", UserService(app).currentUser?.lastName)
        assertEquals(ChooseTrackerActivity::class.java.name, shadowOf(app).nextStartedActivity.component?.className)
    }
}
