/*
 * Tests open the leaderboard screens from the dashboard menu and check the rows they show against
 * figures the backend computes from uploaded steps. threeWalkers registers three attendees and
 * uploads their steps, then open starts a board and keeps its controller in board, so closeBoard
 * can pause it after each test. Because the backend answers asynchronously, every test first polls
 * with Session.waitFor until the rows match, and only then asserts. rows flattens each adapter row
 * into one space-joined string, so empty separator rows come out as "".
 */
package com.solrodor.walkingchallenge.app.leaderboard

import android.app.Activity
import android.widget.ListView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.solrodor.model.TicketCodeAnalysis
import com.solrodor.model.TicketCodeType
import com.solrodor.services.ticket.TicketService
import com.solrodor.services.user.UserService
import com.solrodor.walkingchallenge.app.AppTestBase
import com.solrodor.walkingchallenge.app.Host
import com.solrodor.walkingchallenge.app.R
import com.solrodor.walkingchallenge.app.Timing
import com.solrodor.walkingchallenge.app.bonus.Session
import com.solrodor.walkingchallenge.app.bonus.Session.app
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** The leaderboards, from the dashboard, with the backend's figures computed from uploaded steps. */
class LeaderboardTest : AppTestBase() {

    /** Three attendees of event 1001 with their steps uploaded; "cat" (5,000 steps, one bonus) is the user. */
    private fun threeWalkers() {
        // Read as days back to steps, the pairs explain the expected figures: 6,000 + 4,000 +
        // 3,000 + 5,000 gives the 18,000 event total, and yesterday's 6,000, 3,000 and 0 average
        // 3,000 over three attendees.
        Timing.awayFromMidnight() // today's and yesterday's steps stay on their days while the boards are read
        Session.register(1001, "STEPUP26", "ann@example.org", "Red Team")
        Session.walk(1 to 6000, 0 to 4000)
        Session.register(1001, "STEPUP26", "bob@example.org", "Blue Team")
        Session.walk(1 to 3000)
        Session.register(1001, "STEPUP26", "cat@example.org", "Red Team")
        Session.walk(0 to 5000)
        // This gives cat's current attendance the one ticket behind "Bonuses 1"; the !! throws if
        // the seeded code WALK-BONUS-1 is absent.
        TicketCodeAnalysis().createTicket(TicketCodeType.Regular(TicketService(app).findTicketCodeByCode("WALK-BONUS-1")!!, null),
            UserService(app).currentAttendance)
    }

    /** The board reloads on a timer of its own 3 s after it opens; paused after each test, as leaving it does, so
     * that the reload cannot reach into the tests that follow. */
    private var board: ActivityController<out Activity>? = null

    @After
    fun closeBoard() {
        // board stays null when a test never opened a board, so nothing is paused.
        board?.pause()
    }

    private fun open(menuItem: Int): ListView {
        val dashboard = Session.dashboard()
        shadowOf(dashboard).clickMenuItem(menuItem)
        // The dashboard only records the menu's intent, so the board is started from it by hand
        // and given 300 ms to lay out.
        board = Host.start(shadowOf(dashboard).nextStartedActivity).also { Host.settle(300) }
        return board!!.get().findViewById(R.id.contentList)
    }

    /** What each row of the board shows. */
    private fun rows(list: ListView): List<String> =
        (0 until list.adapter.count).map { Host.texts(list.adapter.getView(it, null, list)).joinToString(" ") }

    @Test
    fun personalBoardShowsTheBackendsFigures() {
        threeWalkers()
        val list = open(R.id.action_leaderboard)
        val mine = listOf("My Statistics", "Total Steps 5,000", "Distance 3.81 Kilometers", "Est. Ranking #2",
            "Bonuses 1", "", "Event Statistics", "Total Steps 18,000", "Yesterday's average steps 3,000",
            "Yesterday's top stepper ann")
        Session.waitFor { rows(list).take(10) == mine }
        val rows = rows(list)
        assertEquals(mine, rows.take(10))
        // Rows 10 and 12 carry a date or a time, so only their prefixes are fixed, and row 11 is
        // not checked.
        assertTrue(rows[10], rows[10].startsWith("Event starts Jan 5, 2026"))
        assertTrue(rows[12], rows[12].startsWith("Leaders as of "))
        // Ranked by total steps, ann's 6,000 + 4,000 puts her ahead of cat's 5,000 and bob's
        // 3,000.
        assertEquals(listOf("#1 ann 10,000", "#2 cat 5,000", "#3 bob 3,000"), rows.drop(13))

        // pull to refresh shows the steps uploaded since (the board's own reload, 3 s after it opened, is past)
        Host.settle(3000)
        Session.walk(0 to 6000)
        // The private refresh listener is read by reflection and called directly, which runs the
        // same refresh a swipe gesture would.
        val swipe = list.parent as SwipeRefreshLayout
        (SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
            .get(swipe) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        val leaders = listOf("#1 cat 11,000", "#2 ann 10,000", "#3 bob 3,000")
        // After cat's 6,000 more steps her total is 11,000, so both the leader rows and her own
        // ranking row have to change before the asserts run.
        Session.waitFor { rows(list).drop(13) == leaders && rows(list)[3] == "Est. Ranking #1" }
        assertEquals(leaders, rows(list).drop(13))
        assertEquals("Est. Ranking #1", rows(list)[3])
    }

    @Test
    fun groupBoardShowsGroupAverages() {
        threeWalkers()
        val list = open(R.id.action_group_leaderboard)
        Session.waitFor { list.adapter.count > 0 }
        // Red Team averages (10,000 + 5,000) / 2 = 7,500 and Blue Team has only bob's 3,000.
        assertEquals(listOf("Team Rankings\n(average steps)", "#1 Red Team 7,500", "#2 Blue Team 3,000"), rows(list))
    }

    @Test
    fun runEventShowsThe5KRows() {
        Session.register(1003)
        val list = open(R.id.action_leaderboard)
        val runRows = listOf("My Statistics", "My Best 5K", "Ranking #1", "Event Statistics", "# of 5K Entries 0")
        // On the run event the separator rows are empty strings, so they are filtered out before
        // the 5K rows are compared.
        Session.waitFor { rows(list).filter { it.isNotEmpty() }.take(5) == runRows }
        val rows = rows(list).filter { it.isNotEmpty() }
        assertEquals(runRows, rows.take(5))
        assertEquals("#1 walker 0", rows.last())
    }
}
