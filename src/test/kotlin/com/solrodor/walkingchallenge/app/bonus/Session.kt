/*
 * Shared setup for the bonus and social tests. It picks an event, registers a user through the
 * real UserService, and walks steps through StepsBlockService. It can also open the dashboard,
 * pick a feature from its sheet and start the activity that feature asked for. Service calls are
 * made synchronous by installing a ServiceDelegate and polling until it reports finished. Dialog
 * helpers look at the dialogs still showing, and the last of them is taken to be the one under
 * test. qrPicture and savePicture write QR codes and screenshots to temporary PNG files that the
 * camera.image property can point at.
 */
package com.solrodor.walkingchallenge.app.bonus

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.DialogFragment
import com.google.android.material.navigation.NavigationView
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import com.solrodor.helpers.DateHelpers
import com.solrodor.model.ModelManager
import com.solrodor.model.Ticket
import com.solrodor.model.User
import com.solrodor.services.AbstractService
import com.solrodor.services.EventService
import com.solrodor.services.ServiceDelegate
import com.solrodor.services.stepsblock.StepsBlockService
import com.solrodor.services.user.UserService
import com.solrodor.walkingchallenge.app.Host
import com.solrodor.walkingchallenge.app.R
import com.solrodor.walkingchallenge.app.Timing
import com.solrodor.walkingchallenge.app.dashboard.BottomSheet
import com.solrodor.walkingchallenge.app.dashboard.DashboardActivity
import org.junit.Assert.assertNotNull
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.util.Date

/**
 * What the tests of the bonus features and leaderboards start from: an event chosen (as event selection leaves it) and
 * a user registered for it through the app's UserService against the stub backend (as registration leaves it), then
 * the dashboard.
 */
object Session {
    /**
     * A getter, so each use returns the application of the test that is running at the time.
     */
    val app get() = RuntimeEnvironment.getApplication()

    fun register(eventId: Int, activationCode: String? = null, email: String = "walker@example.org", group: String? = null): User {
        // The event is made current before registering, as event selection would leave it;
        // queryForId returns a stored event, so eventId must be one the database holds.
        EventService(app).makeCurrent(ModelManager.getInstance(app).model.eventDao.queryForId(eventId))
        val user = User().apply {
            this.email = email
            password = "walking1"
            passwordConfirmation = "walking1"
            // The nickname is the address up to the "@", so two users registered with different
            // addresses get different nicknames.
            nickName = email.substringBefore("@")
            this.group = group
            metric = true
        }
        await(UserService(app)) { (it as UserService).registerUser(user, activationCode) }
        // Registration must have left a current user, or this fails with a NullPointerException.
        return UserService(app).currentUser!!
    }

    /** Steps the current user's tracker recorded ([count] steps [daysAgo] days back: noon, or an hour ago today but
     * not before its start), stored and uploaded as the app's sync does. */
    fun walk(vararg days: Pair<Int, Int>) {
        val service = StepsBlockService(app)
        for ((daysAgo, count) in days) {
            // Today's block goes one hour back but is clamped to the start of today: at 00:20 the
            // hour-back time falls in yesterday, so midnight is used. Earlier days go at noon,
            // e.g. daysAgo 2 gives the start of that day plus 12 hours.
            service.persistStepsBlock(if (daysAgo == 0) Date(maxOf(System.currentTimeMillis() - 3600_000, Timing.startOfToday().time))
                else Date(DateHelpers.startOfDay(Date(), -daysAgo).time + 12 * 3600_000), count, 3600, false)
        }
        // Blocks are first stored with the last argument false and then uploaded together, so the
        // test continues only once the sync has finished.
        await(service) { (it as StepsBlockService).syncUnsynchronizedStepsBlocks() }
    }

    /**
     * Turns a callback-based service call into a blocking one: the delegate must be set before
     * call runs, or a quick finish could be missed and the wait would run its full length.
     */
    private fun await(service: AbstractService, call: (AbstractService) -> Unit) {
        var done = false
        service.serviceDelegate = object : ServiceDelegate {
            override fun serviceProgress(service: AbstractService, percent: Int) {}
            override fun serviceFinished(service: AbstractService) { done = true }
            // A service failure ends the test at once with the service's message instead of
            // waiting out the timeout.
            override fun serviceFailed(service: AbstractService, message: String) = throw AssertionError(message)
        }
        call(service)
        // done is written by the delegate and read by the polling loop, which keeps running the
        // app until the flag turns true.
        waitFor { done }
    }

    /** Lets the app run until [done] or for 60 s (camera pictures are decoded off the main thread, answers come
     * from the backend); the assertions that follow tell what is missing. */
    fun waitFor(done: () -> Boolean) = Timing.until(condition = done)

    /** The dashboard once its first sync (1 s after it starts) has ended at its pairing dialog (nothing is paired in
     * these sessions), so that the dialogs a test looks at come after it. */
    fun dashboard(): DashboardActivity = (Host.start(Intent(app, DashboardActivity::class.java)).get() as DashboardActivity)
        .also { waitFor { (it.supportFragmentManager.findFragmentByTag("PAIR_DEVICE") as? DialogFragment)?.dialog?.isShowing == true } }

    /** Opens the dashboard's features sheet and picks [itemId] in it, as the user does. */
    fun pickFeature(dashboard: DashboardActivity, itemId: Int) {
        shadowOf(dashboard).clickMenuItem(R.id.action_features)
        Host.settle(300)
        val sheet = dashboard.supportFragmentManager.findFragmentByTag("FEATURES") as BottomSheet
        val nav = sheet.requireView().findViewById<NavigationView>(R.id.navigation_view)
        // A hidden item counts as not offered, so a feature the event turns off fails here with
        // the item id in the message.
        assertNotNull("feature $itemId offered", nav.menu.findItem(itemId)?.takeIf { it.isVisible })
        // Runs the item's action directly on the menu, which is what the sheet does when the item
        // is tapped.
        nav.menu.performIdentifierAction(itemId, 0)
        Host.settle(300)
    }

    /** Starts the activity [from] asked for last, as Android does. */
    fun next(from: Activity): AppCompatActivity {
        // nextStartedActivity removes the intent from the queue, so calling next twice for one
        // start finds nothing the second time.
        val intent = shadowOf(from).nextStartedActivity
        assertNotNull("an activity was started", intent)
        return Host.start(intent).get().also { Host.settle(300) } as AppCompatActivity
    }

    /**
     * The shadow keeps every dialog ever shown, including dismissed ones, so only those still
     * showing are kept.
     */
    fun dialogs(): List<Dialog> = ShadowDialog.getShownDialogs().filter { it.isShowing }

    /** The texts of the dialog shown last (the dashboard may still show its own below it). */
    fun dialogTexts(): List<String> = dialogs().lastOrNull()?.let { Host.texts(it.window!!.decorView) }.orEmpty()

    fun clickOk() = press(Dialog.BUTTON_POSITIVE)

    fun clickCancel() = press(Dialog.BUTTON_NEGATIVE)

    private fun press(button: Int) {
        (dialogs().last() as androidx.appcompat.app.AlertDialog).getButton(button).performClick()
        Host.settle(200)
    }

    /**
     * All tickets in the local database, not only those of the current user or event.
     */
    fun tickets(): List<Ticket> = ModelManager.getInstance(app).model.ticketDao.queryForAll()
}

/** A picture of [text] as a QR code, as a camera would take it: a PNG file for the camera stand-in (camera.image). */
fun qrPicture(text: String): File {
    // The 300 by 300 size is the target size of the output bit matrix.
    val matrix = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 300, 300)
    // Pixels are filled row by row: index i maps to x = i % width and y = i / width, so with width
    // 300 index 301 is (1, 1).
    val pixels = IntArray(matrix.width * matrix.height) { if (matrix.get(it % matrix.width, it / matrix.width)) Color.BLACK else Color.WHITE }
    return savePicture(Bitmap.createBitmap(pixels, matrix.width, matrix.height, Bitmap.Config.ARGB_8888))
}

fun savePicture(bitmap: Bitmap): File = File.createTempFile("camera", ".png").apply {
    // The file is removed when the JVM exits, not when the test ends.
    deleteOnExit()
    // PNG is lossless, so the quality value 100 has no effect; the picture is stored exactly as
    // drawn.
    outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
}
