/*
 * Helpers for the account tests, of two kinds. UI actions on the screen under test and its dialogs
 * each end in a settle or a Timing.until wait. Direct HTTP calls go to the stub BackendServer and
 * bypass the app. signUp and logIn both go through call, which sends one request with a body and
 * returns status and body text. Tests can thus set up accounts or check backend state apart from
 * what the app stored.
 */
package com.solrodor.walkingchallenge.app.account

import android.app.Activity
import android.content.DialogInterface
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import com.solrodor.walkingchallenge.app.Host
import com.solrodor.walkingchallenge.app.Timing
import org.robolectric.shadows.ShadowDialog
import stubs.backend.BackendServer
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

/** What a user does on the screens of these tests, and what the tests ask the stub backend over HTTP. */
object AccountKit {
    /**
     * The text is set directly; no key events are sent.
     */
    fun type(activity: Activity, id: Int, text: String) = activity.findViewById<EditText>(id).setText(text)

    /** Clicks the view, then lets the app run for [settleMillis] or, where the click waits for the backend, until
     * [answered] holds. */
    fun click(activity: Activity, id: Int, settleMillis: Long = 300, answered: (() -> Boolean)? = null) {
        activity.findViewById<android.view.View>(id).performClick()
        // Without answered, the wait is a fixed settle. With it, the wait ends as soon as it
        // holds, or after Timing.until's default 60 s.
        if (answered == null) Host.settle(settleMillis) else Timing.until(condition = answered)
    }

    /** The alert dialog on top (progress dialogs left out). */
    fun alert(): AlertDialog = ShadowDialog.getShownDialogs().filterIsInstance<AlertDialog>().last { it.isShowing }

    /**
     * Unlike alert(), this does not throw when no alert is showing, so it can serve as a wait
     * condition.
     */
    fun alertShown(): Boolean = ShadowDialog.getShownDialogs().any { it is AlertDialog && it.isShowing }

    fun alertField(id: Int): EditText = alert().findViewById(id)!!

    /**
     * All texts under the dialog's decor view come back in one list, so a test can look for title
     * and message together.
     */
    fun alertTexts(): List<String> = Host.texts(alert().window!!.decorView)

    fun press(button: Int, settleMillis: Long = 300) {
        alert().getButton(button).performClick()
        Host.settle(settleMillis)
    }

    fun pressOk(settleMillis: Long = 300) = press(DialogInterface.BUTTON_POSITIVE, settleMillis)

    /** An account made on the backend by another device: POST /users for the event. */
    fun signUp(backend: BackendServer, eventId: Int, email: String, password: String, firstName: String = "Bo") {
        // Values go into the JSON unescaped, so they must hold no quotes. trimMargin strips the
        // bar that starts the second line.
        val body = """{"user":{"email":"$email","password":"$password","passwordConfirmation":"$password",
            |"firstName":"$firstName","lastName":"Lee","nickName":"bo"}}""".trimMargin()
        // The event id travels in the X-Event-Id header; check fails with the backend's body as
        // message on any status but 201.
        val (status, text) = call(backend, "POST", "/users", body, "application/json", eventId)
        check(status == 201) { text }
    }

    /** The backend's answer to a login with these credentials: status and body. */
    fun logIn(backend: BackendServer, email: String, password: String): Pair<Int, String> =
        call(backend, "POST", "/users/login", "email=${enc(email)}&password=${enc(password)}",
            "application/x-www-form-urlencoded", null)

    /**
     * Form values are URL-encoded so characters such as @ and + survive the form body.
     */
    private fun enc(s: String) = URLEncoder.encode(s, "UTF-8")

    private fun call(backend: BackendServer, method: String, path: String, body: String, type: String, eventId: Int?): Pair<Int, String> {
        val connection = URL(backend.url() + path).openConnection() as HttpURLConnection
        connection.requestMethod = method
        // Output must be enabled before the body is written, and every call here sends one.
        connection.doOutput = true
        connection.setRequestProperty("Content-Type", type)
        eventId?.let { connection.setRequestProperty("X-Event-Id", it.toString()) }
        connection.outputStream.use { it.write(body.toByteArray()) }
        val status = connection.responseCode
        // From status 400 up the body comes from errorStream, which may be null; the safe calls
        // and orEmpty turn that into an empty string.
        val text = (if (status < 400) connection.inputStream else connection.errorStream)?.bufferedReader()?.readText().orEmpty()
        return status to text
    }
}
