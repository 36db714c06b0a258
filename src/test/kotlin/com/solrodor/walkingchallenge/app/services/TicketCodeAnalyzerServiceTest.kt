/*
 * Tests of how TicketCodeAnalyzerService judges a scanned ticket code: the total cap, the throttle
 * and the daily maximum, booster rotation, the mapping of a code's type field to TicketCodeType
 * subclasses, and connect codes. Earlier scans are simulated by storing tickets with a chosen
 * grant time through grant. analyze then looks the code up and returns the type the analyzer
 * chose. Refusals come back as TicketCodeType.Error, whose message errorOf extracts; the delegate
 * Outcome receives the same message.
 */
package com.solrodor.walkingchallenge.app.services

import com.solrodor.model.Ticket
import com.solrodor.model.TicketCode
import com.solrodor.model.TicketCodeAnalysis
import com.solrodor.model.TicketCodeType
import com.solrodor.services.qr.TicketCodeAnalyzerService
import com.solrodor.services.stepsblock.StepsBlockService
import com.solrodor.services.ticket.TicketService
import com.solrodor.services.user.UserService
import com.solrodor.walkingchallenge.app.R
import com.solrodor.walkingchallenge.app.Timing
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import java.util.Date

class TicketCodeAnalyzerServiceTest : ServiceTestBase() {

    /**
     * The stored ticket counts as a scan at the given time for every limit the analyzer checks.
     */
    private fun grant(code: TicketCode, at: Date) {
        TicketService(ctx).createTicket(Ticket().apply { grantTime = at; ticketCode = code; value = code.code })
    }

    /**
     * The code must already be stored, through ticketCode(...), or the lookup's !! throws.
     */
    private fun analyze(code: TicketCode, outcome: Outcome = Outcome()): TicketCodeType {
        val service = TicketCodeAnalyzerService(ctx)
        service.serviceDelegate = outcome
        return service.analyze(TicketService(ctx).findTicketCodeByCode(code.code!!)!!).ticketCodeType
    }

    /**
     * A type that is not Error throws ClassCastException, so an unexpected accept fails the test.
     */
    private fun errorOf(type: TicketCodeType) = (type as TicketCodeType.Error).message

    @Test
    fun analyzeChecksTheTotalCapThenTheThrottleThenTheDailyMax() {
        Timing.awayFromMidnight(after = 5 * 60_000) // grants of 3 and 2 minutes ago must be today's
        // Two grants reach max 2. The grant 30 minutes ago would also trip the 60-minute throttle,
        // so the already-scanned message shows the total cap is checked first.
        val capped = ticketCode("CAPPED", "\"max\":2,\"dailyMax\":5,\"throttleMinutes\":60")
        grant(capped, ago(3 * DAY))
        grant(capped, ago(30 * 60_000))
        val outcome = Outcome()
        assertEquals(ctx.getString(R.string.error_code_already_scanned), errorOf(analyze(capped, outcome)))
        assertEquals(ctx.getString(R.string.error_code_already_scanned), outcome.failure)

        val throttled = ticketCode("THROTTLED", "\"max\":5,\"dailyMax\":5,\"throttleMinutes\":60")
        // Total 1 of 5 and daily 1 of 5 pass. The grant 59 minutes ago is inside the 60-minute
        // throttle.
        grant(throttled, ago(59 * 60_000))
        assertEquals(ctx.getString(R.string.error_only_one_code_tal), errorOf(analyze(throttled)))

        val daily = ticketCode("DAILY", "\"max\":5,\"dailyMax\":2,\"throttleMinutes\":1")
        grant(daily, ago(2 * DAY))
        grant(daily, ago(3 * 60_000))
        // Today holds one grant, below dailyMax 2. The 3-minute-old grant is past the 1-minute
        // throttle, and the 2-day-old one does not count for today.
        assertEquals(TicketCodeType.Regular::class, analyze(daily)::class)
        grant(daily, ago(2 * 60_000))
        // Now two grants fall today, reaching dailyMax 2. The newest is 2 minutes old, past the
        // throttle, so the daily maximum is what refuses.
        assertEquals(ctx.getString(R.string.error_max_scan_reached), errorOf(analyze(daily)))
    }

    @Test
    fun boostersCycleByTheTicketsGrantedWhileTheEventRuns() {
        val code = ticketCode("BOOST", "\"max\":10,\"dailyMax\":10,\"boosters\":\"2,3,5,\"")
        // no user, so no running event: no booster
        assertNull((analyze(code) as TicketCodeType.Regular).booster)

        register()
        val attendance = UserService(ctx).currentAttendance
        // Each round stores a ticket after analyzing, so the granted count grows by one. It picks
        // 2, 3, 5, then wraps to 2; the trailing comma adds no value.
        val boosters = (1..4).map {
            val type = analyze(code) as TicketCodeType.Regular
            TicketCodeAnalysis().createTicket(type, attendance)
            type.booster
        }
        // The four boosts also stored 2 + 3 + 5 + 2 = 12 steps.
        assertEquals(listOf(2, 3, 5, 2), boosters)
        // a boosters field with no values gives no booster
        assertNull((analyze(ticketCode("NO-BOOST", "\"max\":10,\"dailyMax\":10,\"boosters\":\",\"")) as TicketCodeType.Regular).booster)
        // each boost is an unsynchronized steps block
        assertEquals(12L, StepsBlockService(ctx).countSteps(false, true))

        val broken = ticketCode("BROKEN", "\"max\":10,\"dailyMax\":10,\"boosters\":\"x,1\"")
        // A non-numeric booster value is refused with the contact-support message rather than
        // skipped.
        assertEquals(ctx.getString(R.string.error_please_contact_support), errorOf(analyze(broken)))
    }

    @Test
    fun codesAreTypedByKindAndCodesOfOtherEventsAreUnknown() {
        // A blank twitterHandle gives Regular rather than Twitter. Type 4 is also Regular.
        val kinds = listOf(
                "\"ticketCodeType\":1,\"twitterHandle\":\"walk\"" to TicketCodeType.Twitter::class,
                "\"ticketCodeType\":1,\"twitterHandle\":\" \"" to TicketCodeType.Regular::class,
                "\"ticketCodeType\":2" to TicketCodeType.Media::class,
                "\"ticketCodeType\":4" to TicketCodeType.Regular::class,
                "\"ticketCodeType\":5" to TicketCodeType.Facebook::class,
                "\"ticketCodeType\":6" to TicketCodeType.Link::class,
                "\"ticketCodeType\":7" to TicketCodeType.VirtualRun::class,
                "\"ticketCodeType\":8" to TicketCodeType.MindfulnessJournal::class,
                "\"ticketCodeType\":9" to TicketCodeType.EmailConnect::class)
        val service = TicketCodeAnalyzerService(ctx)
        kinds.forEachIndexed { i, (fields, kind) ->
            ticketCode("KIND$i", "\"max\":1,\"dailyMax\":1,$fields")
            // The fields string is the assertion message, so a failure names the row.
            assertEquals(fields, kind, service.analyzeCodeOffline("KIND$i").ticketCodeType::class)
        }
        // WALK-BONUS-1 is a bundled code of event 1001, not of the current event
        for (code in listOf("NO-SUCH-CODE", "WALK-BONUS-1")) {
            assertEquals(code, ctx.getString(R.string.error_invalid_code), errorOf(service.analyzeCodeOffline(code).ticketCodeType))
        }
    }

    @Test
    fun connectCodesNeedThisEventAValidPeerAndNoEarlierConnection() {
        ticketCode("connect-here", "\"ticketCodeType\":3,\"max\":50,\"dailyMax\":50")
        register()
        val me = UserService(ctx).currentAttendance!!
        val service = TicketCodeAnalyzerService(ctx)
        fun scan(code: String) = service.analyzeCodeOffline(code).ticketCodeType
        val peer = "00000000-0000-4000-8000-000000000001"

        // Codes have the form social:eventId:uuid. Another event's id and a non-numeric id are
        // both rejected as foreign.
        assertEquals("The scanned connect code is not from this challenge", errorOf(scan("social:1001:$peer")))
        assertEquals("The scanned connect code is not from this challenge", errorOf(scan("social:walk:$peer")))
        assertEquals("The scanned connect code is not valid", errorOf(scan("social:${event.id}:not-a-uuid")))
        // Both a malformed UUID and the attendee's own UUID are invalid.
        assertEquals("The scanned connect code is not valid", errorOf(scan("social:${event.id}:${me.uuid}")))
        val social = scan("social:${event.id}:$peer") as TicketCodeType.Social
        // The value joins the peer's UUID and then the scanner's own.
        assertEquals("$peer:${me.uuid}", social.value)
        TicketCodeAnalysis().createTicket(social, me)
        // Once a ticket for this pair is stored, the same code is refused.
        assertEquals("You already connected with this attendee", errorOf(scan("social:${event.id}:$peer")))
    }
}
