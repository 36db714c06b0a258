/*
 * Checks the bonus scan screen end to end against stored ticket codes and a registered user, with
 * codes coming either from QR pictures or from the text field. A picture is set as the
 * camera.image system property before the screen opens. The screen decodes it on its own cycle, so
 * each test polls with Session.waitFor until a ticket or a dialog appears. It then reads the last
 * shown dialog and the ticket table to see what was granted. Camera permission is granted before
 * each test, and the property is cleared after it so that no picture reaches the next test.
 */
package com.solrodor.walkingchallenge.app.bonus

import android.Manifest
import android.widget.Button
import android.widget.EditText
import com.solrodor.model.ModelManager
import com.solrodor.model.TicketCode
import com.solrodor.model.rest.RestModel
import com.solrodor.walkingchallenge.app.AppTestBase
import com.solrodor.walkingchallenge.app.Host
import com.solrodor.walkingchallenge.app.R
import com.solrodor.walkingchallenge.app.bonus.Session.app
import com.solrodor.walkingchallenge.app.bonus.Session.dialogTexts
import com.solrodor.walkingchallenge.app.bonus.Session.tickets
import com.solrodor.walkingchallenge.app.scanqr.ScanQRActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/** Bonus codes scanned from camera pictures (pixels decoded) or typed in. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ScanTest : AppTestBase() {

    @Before
    fun grantCamera() {
        // Without this grant the scan screen has no camera to take pictures with, and automatic
        // scanning would never start.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
    }

    @After
    fun noPicture() {
        // System properties outlive a test, so a picture left set here would be scanned by
        // whichever test opens the scan screen next.
        System.clearProperty("camera.image")
    }

    /**
     * Goes through the dashboard's features sheet as a user would, then starts the activity it
     * asked for; the cast fails if the scan item started anything else.
     */
    private fun openScan(): ScanQRActivity {
        val dashboard = Session.dashboard()
        Session.pickFeature(dashboard, R.id.scan_in_action)
        return Session.next(dashboard) as ScanQRActivity
    }

    private fun point(text: String) {
        // The next picture the scan screen takes will be this QR code; it must be set before
        // openScan, because scanning starts as soon as the screen opens.
        System.setProperty("camera.image", qrPicture(text).absolutePath)
    }

    @Test
    fun scannedPictureGrantsTicketThenTheThrottleRefusesASecondScan() {
        // a regular code with a throttle window, stored as the bundled codes are
        val code = RestModel.GSON.fromJson("""{"id": 3901, "event": {"id": 1001}, "code": "STEP-STATION-4",
            "name": "Step station", "description": "Step station visited", "ticketCodeType": 0, "max": 5,
            "dailyMax": 5, "throttleMinutes": 30}""", TicketCode::class.java)
        // The code is stored before register, so it already exists for event 1001 when the session
        // starts.
        ModelManager.getInstance(app).model.ticketCodeDao.create(code)
        Session.register(1001, "STEPUP26")
        point("STEP-STATION-4")

        val scan = openScan()
        // Nothing is clicked; the screen scans on its own, so the test waits until the first
        // ticket is stored.
        Session.waitFor { tickets().isNotEmpty() } // automatic scanning: each cycle takes a picture
        assertEquals(listOf("Bonus Scan", "Step station visited", "Ok"), dialogTexts())
        assertEquals(listOf("STEP-STATION-4"), tickets().map { it.value })
        // The ticket links to the stored code by its id (3901), not only by the scanned text.
        assertEquals(code.id, tickets()[0].ticketCodeId)
        Session.clickOk()
        // Confirming the result dialog ends the scan screen.
        assertTrue(scan.isFinishing)

        // The same picture is still set, so the new scan screen reads STEP-STATION-4 again, well
        // inside the 30-minute throttleMinutes window.
        openScan()
        Session.waitFor { dialogTexts().contains("Only one code can be scanned at a time. Please try again later.") }
        // The refused scan stores nothing: the count stays at the one ticket from the first scan.
        assertEquals(1, tickets().size)
    }

    @Test
    fun unknownAndConnectCodesOnTheScanScreenGiveTheirMessages() {
        Session.register(1001, "STEPUP26")
        point("NO-SUCH-CODE")
        openScan()
        // An unknown code shows a dialog, which Cancel dismisses before the second screen opens.
        Session.waitFor { dialogTexts().contains("This code is not valid.") }
        Session.clickCancel()

        // manual mode: the photo button takes the picture, the message shows on the screen
        point("social:1001:2f1d7d1c-3b6a-4c56-9a57-2b7f4c0c8e11")
        val scan = openScan()
        // In manual mode no picture is taken until photoButton is pressed, and the connect-code
        // message appears in the screen's own views, not in a dialog.
        shadowOf(scan).clickMenuItem(R.id.action_toggle_mode)
        scan.findViewById<Button>(R.id.photoButton).performClick()
        Session.waitFor { Host.texts(scan.window.decorView).contains("You scanned a connect QR code, please use the connect screen") }
        // A connect code read on this screen grants no bonus ticket.
        assertEquals(0, tickets().size)
    }

    private fun type(code: String) {
        val scan = openScan()
        scan.findViewById<EditText>(R.id.ticketTextInput).setText(code)
        scan.findViewById<Button>(R.id.submitButton).performClick()
        // Gives the submit time to store the ticket and show its dialog before the caller reads
        // them.
        Host.settle(300)
    }

    @Test
    fun typedCodesGrantOnATextInputTheme() {
        // a bonus card whose tickets boost the day's steps
        ModelManager.getInstance(app).model.ticketCodeDao.create(RestModel.GSON.fromJson("""{"id": 3902,
            "event": {"id": 1002}, "code": "BOOST-CARD", "name": "Boost card", "description": "Boost card entered",
            "ticketCodeType": 0, "max": 5, "dailyMax": 5, "boosters": "1000,2500"}""", TicketCode::class.java))
        Session.register(1002)
        // BONUS-CARD-7 is not created in this test, yet it is granted with its own description for
        // event 1002.
        type("BONUS-CARD-7")
        assertEquals(listOf("Bonus Code", "Bonus card entered", "Ok"), dialogTexts())
        Session.clickOk()
        type("BOOST-CARD")
        // Of boosters "1000,2500" the boost applied is 1000, and the message shows it with a
        // thousands separator.
        assertEquals(listOf("Bonus Code", "Boost card entered\nCongratulations, your step count for today has been boosted by 1,000 steps", "Ok"), dialogTexts())
        // Only the boost card's ticket records a booster; the plain card's is null.
        assertEquals(listOf("BONUS-CARD-7" to null, "BOOST-CARD" to 1000), tickets().map { it.value to it.booster })
        // The boost is also stored as a steps block of 1000, the only block there, since this
        // session walked nothing.
        assertEquals(listOf(1000), ModelManager.getInstance(app).model.stepsBlockDao.queryForAll().map { it.count })
        Session.clickOk()

        // a typed code that is not accepted says why
        type("NO-SUCH-CODE")
        assertTrue(dialogTexts().contains("This code is not valid."))
        // The refused code adds no ticket, so only the two granted ones remain.
        assertEquals(2, tickets().size)
    }
}
