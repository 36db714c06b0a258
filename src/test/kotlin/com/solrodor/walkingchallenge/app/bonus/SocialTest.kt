/*
 * Exercises connecting with another attendee by QR code and the tweet and Facebook share bonuses.
 * Connect tests register a peer, photograph the connect code on the peer's own screen, then
 * register a second user who scans that picture. Share tests follow the share intent handed to the
 * system chooser and complete it with RESULT_OK. That leads to NotifyShareCompleteActivity, whose
 * dialog and stored ticket type are then checked. The picture property and the static
 * mostRecentTicketCodeType are reset after each test, because both outlive it.
 */
package com.solrodor.walkingchallenge.app.bonus

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.widget.Button
import android.widget.ImageView
import com.solrodor.model.TicketCode
import com.solrodor.walkingchallenge.app.AppTestBase
import com.solrodor.walkingchallenge.app.Host
import com.solrodor.walkingchallenge.app.R
import com.solrodor.walkingchallenge.app.Timing
import com.solrodor.walkingchallenge.app.bonus.Session.app
import com.solrodor.walkingchallenge.app.bonus.Session.dialogTexts
import com.solrodor.walkingchallenge.app.bonus.Session.tickets
import com.solrodor.walkingchallenge.app.scanqr.ScanQRActivity
import com.solrodor.walkingchallenge.app.scanqr.SocialScanActivity
import com.solrodor.walkingchallenge.app.socialmedia.NotifyShareCompleteActivity
import com.solrodor.walkingchallenge.app.socialmedia.SocialMediaActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/** Connecting with an attendee, and the tweet and Facebook bonuses. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class SocialTest : AppTestBase() {

    /** A code's daily maximum counts today's tickets: no test runs across midnight. */
    @Before
    fun offMidnight() = Timing.awayFromMidnight()

    @Before
    fun grantCamera() {
        // The connect screen's scan button needs the camera, so permission is granted up front.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
    }

    @After
    fun noPicture() {
        System.clearProperty("camera.image")
        // This is a static field on the activity class, so a type left over from one share would
        // be seen by the next test.
        NotifyShareCompleteActivity.mostRecentTicketCodeType = null
    }

    /** The connect code the user's own connect screen shows, as a photo of it. */
    private fun connectCodePicture(): String {
        // The connect screen shows the code of whoever is the current user when it starts, so this
        // must run while the peer is current.
        val screen = Host.start(Intent(app, SocialScanActivity::class.java)).get()
        // The code is taken from the ImageView as a bitmap and saved as it is, so the scanned
        // picture is the app's own rendering.
        val bitmap = (screen.findViewById<ImageView>(R.id.myCode).drawable as BitmapDrawable).bitmap
        return savePicture(bitmap).absolutePath
    }

    private fun connectAndScan(): SocialScanActivity {
        val dashboard = Session.dashboard()
        Session.pickFeature(dashboard, R.id.connect_action)
        val connect = Session.next(dashboard) as SocialScanActivity
        // The dashboard's pairing dialog is already showing, so the count taken here lets the wait
        // below detect only the dialog the scan adds.
        val shown = Session.dialogs().size
        connect.findViewById<Button>(R.id.scanButton).performClick()
        Session.waitFor { Session.dialogs().size > shown }
        return connect
    }

    @Test
    fun peersConnectCodeGrantsASocialTicketOnce() {
        // Registered first so that its connect code can be photographed before the second user
        // replaces it as current user.
        val peer = Session.register(1001, "STEPUP26", "peer@example.org")
        System.setProperty("camera.image", connectCodePicture())
        // From here the current user is me, and the scan connects me with the peer.
        val me = Session.register(1001, "STEPUP26", "me@example.org")

        val connect = connectAndScan()
        assertEquals(listOf("Connect", "Connected with an attendee", "Ok"), dialogTexts())
        // The ticket's value is the two attendance UUIDs sorted and joined by ":", so both sides
        // of a connection produce the same value whoever scans.
        val uuids = listOf(peer.activeAttendance!!.uuid!!, me.activeAttendance!!.uuid!!).sorted()
        assertEquals(listOf(uuids.joinToString(":")), tickets().map { it.value })
        assertEquals(TicketCode.CodeType.social.ordinal, tickets()[0].ticketType)
        Session.clickOk()
        assertTrue(connect.isFinishing)

        // The camera picture is unchanged, so the same peer is scanned again and refused.
        connectAndScan()
        assertTrue(dialogTexts().contains("You already connected with this attendee"))
        assertEquals(1, tickets().size)
    }

    /** Checks the share handed to the system, completes it; returns what the share said. */
    private fun complete(screen: SocialMediaActivity): String {
        // The share goes out as a chooser intent; the share itself is wrapped inside it under
        // EXTRA_INTENT.
        val chooser = shadowOf(screen).nextStartedActivity
        val text = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT)!!
        // A RESULT_OK from the chooser counts as a completed share: the share screen finishes and
        // starts the notify screen.
        shadowOf(screen).receiveResult(chooser, Activity.RESULT_OK, null)
        assertTrue(screen.isFinishing)
        // The cast asserts that the notify screen, not some other activity, was started.
        Session.next(screen) as NotifyShareCompleteActivity
        return text
    }

    private fun share(itemId: Int): String {
        val dashboard = Session.dashboard()
        Session.pickFeature(dashboard, itemId)
        return complete(Session.next(dashboard) as SocialMediaActivity)
    }

    @Test
    fun completedSharesGrantTheRecordedType() {
        Session.register(1001, "STEPUP26")
        // Tweet text includes the handle and the hashtag, while the Facebook share below carries
        // only the hashtag.
        assertEquals("Tweet about the challenge @walkchallenge #stepup26", share(R.id.tweet_action))
        assertEquals(listOf("Tweet", "Tweet about the challenge", "Ok"), dialogTexts())
        assertEquals("#stepup26", share(R.id.facebook_action))
        assertEquals(listOf("Share on Facebook", "Shared on Facebook", "Ok"), dialogTexts())
        // Each completed share stores a ticket of its own code type, in the order the shares
        // happened.
        assertEquals(listOf(TicketCode.CodeType.twitter.ordinal, TicketCode.CodeType.facebook.ordinal), tickets().map { it.ticketType })

        // a second tweet today is over the code's daily maximum: the share completes without a ticket
        share(R.id.tweet_action)
        assertTrue(dialogTexts().contains("You have reached the maximum number of scans for this code today."))
        assertEquals(2, tickets().size)
    }

    @Test
    fun scannedTweetCodeOpensTheShareAndItsCompletionGrants() {
        Session.register(1001, "STEPUP26")
        System.setProperty("camera.image", qrPicture("tweet").absolutePath)
        val dashboard = Session.dashboard()
        Session.pickFeature(dashboard, R.id.scan_in_action)
        val scan = Session.next(dashboard) as ScanQRActivity
        shadowOf(scan).clickMenuItem(R.id.action_toggle_mode)
        scan.findViewById<Button>(R.id.photoButton).performClick()
        // peekNextStartedActivity leaves the intent queued, so the line below can still take it.
        Session.waitFor { shadowOf(scan).peekNextStartedActivity() != null }

        val shareIntent = shadowOf(scan).nextStartedActivity
        // The intent the scan screen started is run by hand, since the test host does not start it
        // on its own.
        assertEquals("Tweet about the challenge @walkchallenge #stepup26", complete(Host.start(shareIntent).get() as SocialMediaActivity))
        assertEquals(listOf("Tweet", "Tweet about the challenge", "Ok"), dialogTexts())
        assertEquals(listOf(TicketCode.CodeType.twitter.ordinal), tickets().map { it.ticketType })
        // Returning the share result to the scan screen finishes it as well.
        shadowOf(scan).receiveResult(shareIntent, Activity.RESULT_OK, null)
        assertTrue(scan.isFinishing)
    }
}
