/*
 * Covers the dashboard's bonus features through Session: a user registers for an event, optionally
 * with a code, then picks a feature on the dashboard and runs the screen it starts. Each feature
 * ends in a grant dialog, read with dialogTexts, and a ticket whose value tickets() returns. A
 * second use beyond a code's limit shows the limit message and adds no ticket. Playback time is
 * the main looper's clock, and the link test answers the browser's result by hand.
 */
package com.solrodor.walkingchallenge.app.bonus

import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import android.os.Looper
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.NumberPicker
import android.widget.SeekBar
import android.widget.TextView
import android.widget.VideoView
import com.solrodor.helpers.AppFeatureLauncher
import com.solrodor.walkingchallenge.app.AppTestBase
import com.solrodor.walkingchallenge.app.Host
import com.solrodor.walkingchallenge.app.R
import com.solrodor.walkingchallenge.app.Timing
import com.solrodor.walkingchallenge.app.bonus.Session.app
import com.solrodor.walkingchallenge.app.bonus.Session.dialogTexts
import com.solrodor.walkingchallenge.app.bonus.Session.tickets
import com.solrodor.walkingchallenge.app.features.emailconnect.EmailConnectActivity
import com.solrodor.walkingchallenge.app.features.mindfulnessjournal.MindfulnessJournalActivity
import com.solrodor.walkingchallenge.app.features.virtualrun.VirtualRunActivity
import com.solrodor.walkingchallenge.app.media.MediaStreamingActivity
import com.solrodor.walkingchallenge.app.media.MeditationBonusActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowToast
import java.time.Duration

/** The bonus features of the dashboard's features menu. */
class FeaturesTest : AppTestBase() {

    /** A code's daily maximum counts today's tickets: no test runs across midnight. */
    @Before
    fun offMidnight() = Timing.awayFromMidnight()

    /**
     * The link response handler is a shared property of AppFeatureLauncher, so clearing it keeps
     * one test's handler out of the next.
     */
    @After
    fun dropLinkResponse() {
        AppFeatureLauncher.onLinkResponse = null
    }

    /**
     * The feature screen is whatever activity the pick started on the dashboard, run through
     * Session.next.
     */
    private fun open(itemId: Int): Activity {
        val dashboard = Session.dashboard()
        Session.pickFeature(dashboard, itemId)
        return Session.next(dashboard)
    }

    /** The host's clock moves on while the player plays. */
    private fun play(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    @Test
    fun meditationCompletesAndGrantsOnceAndSeekingAheadSnapsBack() {
        // the host's player: the meditation audio lasts 4 s
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(4000, 0) }
        Session.register(1001, "STEPUP26")
        val screen = open(R.id.meditate_action) as MeditationBonusActivity

        screen.findViewById<ImageButton>(R.id.buttonPlay).performClick()
        play(2000)
        val seekBar = screen.findViewById<SeekBar>(R.id.seekbar_audio)
        // The progress after 2 s of play is kept to compare with after the drag; the range allows
        // slack around 2000.
        val reached = seekBar.progress
        assertTrue(reached in 1000..2500)
        val drag = shadowOf(seekBar).onSeekBarChangeListener
        drag.onStartTrackingTouch(seekBar)
        // A drag to 3900, near the 4000 ms end, is undone on release: progress snaps back and no
        // ticket is granted.
        drag.onProgressChanged(seekBar, 3900, true)
        drag.onStopTrackingTouch(seekBar)
        assertEquals(reached, seekBar.progress)
        assertEquals(0, tickets().size)

        // The 2000 ms played plus these 2500 make 4500, past the 4000 ms length, so the track
        // completes and the grant dialog shows.
        play(2500)
        assertEquals(listOf("Meditation Bonus", "Meditation bonus", "Ok"), dialogTexts())
        assertEquals(listOf("meditation"), tickets().map { it.value })
        Session.clickOk()

        // listening again the same day grants nothing more
        screen.findViewById<ImageButton>(R.id.buttonRewind).performClick()
        // 4500 ms covers the whole 4000 ms track again from the start.
        play(4500)
        assertTrue(dialogTexts().contains("You have reached the maximum number of scans for this code today."))
        assertEquals(1, tickets().size)
    }

    @Test
    fun mediaPlaysAndGrants() {
        Session.register(1001, "STEPUP26")
        val video = shadowOf((open(R.id.media1_action) as MediaStreamingActivity).findViewById<VideoView>(R.id.videoView))
        // The video plays from the app's raw resource.
        assertEquals("android.resource://com.solrodor.walkingchallenge.app/raw/meditation_media", video.videoURIString)
        video.onCompletionListener.onCompletion(null) // the host's player reaches the end
        Host.settle(200)
        assertEquals(listOf("Stretching", "Stretching session watched", "Ok"), dialogTexts())
        assertEquals(listOf("stretching-video"), tickets().map { it.value })
    }

    /**
     * Setting value in code calls no change listener, so pick calls the shadow's listener with the
     * old and new value itself.
     */
    private fun pick(picker: NumberPicker, value: Int) {
        val old = picker.value
        picker.value = value
        shadowOf(picker).onValueChangeListener.onValueChange(picker, old, value)
    }

    @Test
    fun virtualRunTimeGetsFeedbackAndGrantsWithTheTime() {
        Session.register(1003)
        val screen = open(R.id.virtual_run_action) as VirtualRunActivity
        val feedback = screen.findViewById<TextView>(R.id.feedback)
        val submit = screen.findViewById<Button>(R.id.submit_button)
        // A 13-minute time is rejected as too fast: the feedback explains why, and submit stays
        // disabled.
        pick(screen.findViewById(R.id.minutes), 13)
        assertEquals("You beat the women's 5K world record\nContact info@company.example to verify your time or please re-select", feedback.text.toString())
        assertFalse(submit.isEnabled)
        // 25:30 is accepted and enables submit.
        pick(screen.findViewById(R.id.minutes), 25)
        pick(screen.findViewById(R.id.seconds), 30)
        assertEquals("You beat the average 5K running time", feedback.text.toString())
        assertTrue(submit.isEnabled)
        submit.performClick()
        Host.settle(200)
        assertEquals(listOf("Virtual 5K", "5K time submitted", "Ok"), dialogTexts())
        // The ticket's value is the picked time written as hh:mm:ss.
        assertEquals(listOf("00:25:30"), tickets().map { it.value })

        // the code allows one entry: a second one shows the error instead
        (open(R.id.virtual_run_action) as VirtualRunActivity).findViewById<Button>(R.id.submit_button).performClick()
        // The second submit, on a fresh screen, meets the code's single-entry limit.
        Host.settle(200)
        assertTrue(dialogTexts().contains("This code has already been scanned."))
        assertEquals(1, tickets().size)
    }

    @Test
    fun journalEntryGrants() {
        Session.register(1001, "STEPUP26")
        val screen = open(R.id.mindfulness_journal_action) as MindfulnessJournalActivity
        screen.findViewById<EditText>(R.id.journalEntry).setText("A calm walk")
        screen.findViewById<Button>(R.id.submitButton).performClick()
        Host.settle(200)
        assertEquals(listOf("Journal", "Journal entry written", "Ok"), dialogTexts())
        assertEquals(listOf("A calm walk"), tickets().map { it.value })
    }

    @Test
    fun emailConnectShowsTheCodesConfigAndGrants() {
        Session.register(1002)
        val screen = open(R.id.email_connect_action) as EmailConnectActivity
        // The texts come from the whole view tree, so containsAll does not depend on layout order.
        val shown = Host.texts(screen.window.decorView)
        assertTrue(shown.toString(), shown.containsAll(listOf("Send a note to our sponsor", "you@example.org",
            "sponsor@example.org", "Walking challenge", "I am walking!", "Send")))
        screen.findViewById<Button>(R.id.send_button).performClick()
        Host.settle(200)
        assertEquals(listOf("Email our sponsor", "Email sent", "Ok"), dialogTexts())
        assertEquals(listOf("email-sponsor"), tickets().map { it.value })

        // at its cap the form says so and cannot be sent
        val again = open(R.id.email_connect_action)
        // At the cap, opening the form shows a toast and disables send.
        assertEquals("This code has already been scanned.", ShadowToast.getTextOfLatestToast())
        assertFalse(again.findViewById<Button>(R.id.send_button).isEnabled)
    }

    @Test
    fun linkOpensAndGrantsOnReturn() {
        val url = "https://example.org/wellness-tips"
        // the host has a browser
        shadowOf(app.packageManager).addResolveInfoForIntent(Intent(Intent.ACTION_VIEW, Uri.parse(url)),
            ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "org.example.browser"; name = "Browser" } })
        // The ResolveInfo above matches the ACTION_VIEW intent for this very URI, so the link can
        // resolve.
        Session.register(1001, "STEPUP26")
        // Each round opens a fresh dashboard, picks the link and answers its result by hand.
        val shown = (1..2).map {
            val dashboard = Session.dashboard()
            Session.pickFeature(dashboard, R.id.link_action)
            val browse = shadowOf(dashboard).nextStartedActivityForResult
            assertEquals(url, browse.intent.dataString)
            assertEquals(AppFeatureLauncher.LINK_REQUEST, browse.requestCode)
            // The return grants even though the result code is RESULT_CANCELED.
            shadowOf(dashboard).receiveResult(browse.intent, Activity.RESULT_CANCELED, null)
            Host.settle(200)
            dialogTexts()
        }
        // the first return granted; the second found the code at its cap
        assertEquals(listOf("Wellness tips", "Read the wellness tips", "Ok"), shown[0])
        assertTrue(shown[1].contains("This code has already been scanned."))
        // Only one ticket exists, and its value is the link's URL.
        assertEquals(listOf(url), tickets().map { it.value })
    }
}
