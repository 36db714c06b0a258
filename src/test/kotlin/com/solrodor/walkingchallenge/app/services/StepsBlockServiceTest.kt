/*
 * Tests of StepsBlockService covering its local store and counts, the fair splitting of first-day
 * blocks, batched upload, refresh from the backend and collection of missing blocks. Each test
 * writes blocks through persistStepsBlock or persistStepsBlockFairly. It then checks them through
 * the service's counters or straight from the DAO. Asynchronous calls report to whatever Outcome
 * is set as serviceDelegate at that moment, so every call gets a fresh Outcome first and await
 * polls it until it has finished or failed. Tests that talk to the backend call register() before
 * the backend accepts uploads; the earlier refusals are asserted on purpose.
 */
package com.solrodor.walkingchallenge.app.services

import com.solrodor.helpers.DateHelpers
import com.solrodor.model.Attendance
import com.solrodor.model.Event
import com.solrodor.model.ModelManager
import com.solrodor.model.PersonalRanking
import com.solrodor.services.leaderboard.PersonalStatService
import com.solrodor.services.qr.TicketCodeAnalyzerService
import com.solrodor.services.stepsblock.LocalDate
import com.solrodor.services.stepsblock.StepsBlockService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import java.util.Date

class StepsBlockServiceTest : ServiceTestBase() {

    /**
     * Created on first access from ctx. JUnit 4 builds a new test instance per test method, so
     * every step of one test shares this one service and its serviceDelegate.
     */
    private val service by lazy { StepsBlockService(ctx) }

    /** [hours] after the start of the day [days] from today. */
    private fun at(days: Int, hours: Double) = Date(DateHelpers.startOfDay(Date(), days).time + (hours * HOUR).toLong())

    /**
     * Reads every stored row from the DAO without going through the service, so assertions see
     * exactly what was written, ids included.
     */
    private fun blocks() = ModelManager.getInstance(ctx).model.stepsBlockDao.queryForAll()

    /**
     * Returns once the delegate has seen batches finished callbacks or any failure. A refusal
     * therefore comes back early with failure set, and the caller asserts on it.
     */
    private fun upload(batches: Int = 1): Outcome {
        val outcome = Outcome()
        service.serviceDelegate = outcome
        service.syncUnsynchronizedStepsBlocks()
        await { outcome.finished == batches || outcome.failure != null }
        return outcome
    }

    /** A thread left behind by each of three fetches would add three. */
    private fun assertNoThreadLeftBehind(fetch: () -> Unit) {
        val before = Thread.getAllStackTraces().size
        repeat(3) { fetch() }
        // The growth must stay below three. One or two extra threads still pass, so only a thread
        // kept by every single fetch is caught.
        assertTrue(Thread.getAllStackTraces().size < before + 3)
    }

    /**
     * Worked example of the expected totals: day -2 keeps only the replacing 120, day -1 holds 50
     * and 300, and the boost of 40 lands on today.
     */
    @Test
    fun blocksAreCountedAndSummedPerDay() {
        service.persistStepsBlock(at(-2, 10.0), 100, 60, false)
        service.persistStepsBlock(at(-2, 10.0), 120, 60, false) // same start: replaced
        service.persistStepsBlock(at(-1, 0.0), 50, 60, false)
        service.persistStepsBlock(at(-1, 1.0), 300, 60, false)
        service.persistStepsBlock(at(-1, 2.0), 0, 60, false) // nothing to store
        service.createBoostStepsBlock(40, "boost")

        // The four blocks are 120, 50, 300 and the boost. The repeated start did not add a row and
        // the zero count stored none.
        assertEquals(4L, service.countStepsBlocks())
        // 120 + 50 + 300 + 40 = 510, so the boost counts here. With true the count is 0, because
        // nothing has been uploaded yet.
        assertEquals(510L, service.countSteps(false))
        assertEquals(0L, service.countSteps(true))
        assertEquals(510L, service.countSteps(false, true))
        // from the day's start up to, not including, the given time; boosts left out
        assertEquals(50, service.countStepsForDayUpTo(at(-1, 1.0), false))
        // At 1:30 both the 0:00 block (50) and the 1:00 block (300) start before the limit, giving
        // 350. At exactly 1:00 the 300 block is excluded, which gives the 50 above.
        assertEquals(350, service.countStepsForDayUpTo(at(-1, 1.5), false))

        val sums = service.stepSumsByDay!!
        // Days come out in ascending order by index: two days ago, yesterday, and today for the
        // boost.
        assertEquals(listOf(LocalDate(at(-2, 0.0)), LocalDate(at(-1, 0.0)), LocalDate(Date())), (0 until sums.size()).map { sums.getDateAtIndex(it) })
        // 120, not 220, because the second block at the same start replaced the first. 350 = 50 +
        // 300.
        assertEquals(listOf(120, 350, 40), (0 until sums.size()).map { sums[sums.getDateAtIndex(it)] })
    }

    /**
     * The event starts at 8:00 three days ago. Only its first day limits a block to what could
     * have been walked since the start.
     */
    @Test
    fun firstDayStepsOverTheWalkableCountGoToTheDayBefore() {
        val event = Event().apply { startTime = at(-3, 8.0) }
        val attendance = Attendance().apply { this.event = event }
        // 3.5 minutes after the start at most 700 steps can have been walked
        val start = Date(event.startTime!!.time + 210_000)
        service.persistStepsBlockFairly(start, 1000, 600, false, attendance)
        val before = service.findStepsBlockByStart(Date(event.eventStart!!.time - 1000))!!
        // The overflow of 300 steps is stored one second before eventStart. Its duration is 600 ×
        // 300 / 1000 = 180 s.
        assertEquals(listOf(300, 180), listOf(before.count, before.duration))
        val onDay = service.findStepsBlockByStart(start)!!
        // The walkable 700 steps stay at the original start with 600 × 700 / 1000 = 420 s, so 700
        // + 300 and 420 + 180 give back the whole block.
        assertEquals(listOf(700, 420), listOf(onDay.count, onDay.duration))

        // under the cap, and after the first day, a block is stored whole
        service.persistStepsBlockFairly(at(-3, 12.0), 500, 600, false, attendance)
        // 7:00 two days ago is on the second day, so 5000 steps are kept even though they came
        // within the first minutes of that day.
        service.persistStepsBlockFairly(at(-2, 7.0), 5000, 600, false, attendance)
        assertEquals(500, service.findStepsBlockByStart(at(-3, 12.0))!!.count)
        assertEquals(5000, service.findStepsBlockByStart(at(-2, 7.0))!!.count)

        // an idle reading of the first day stores nothing, like any zero count
        service.persistStepsBlockFairly(at(-3, 13.0), 0, 600, false, attendance)
        // an attendance without an event stores nothing
        service.persistStepsBlockFairly(at(-1, 9.0), 10, 60, false, Attendance())
        // Only the two halves of the split block and the two whole blocks were stored.
        assertEquals(4L, service.countStepsBlocks())
    }

    @Test
    fun syncUploadsInBatchesAndTheBackendCountsTheSteps() {
        // 201 blocks of 10 steps, one minute apart, all on yesterday.
        for (i in 0 until 201) service.persistStepsBlock(Date(at(-1, 0.0).time + i * 60_000L), 10, 60, false)
        // nobody logged in: the backend refuses, the blocks stay unsynchronized
        assertEquals("StepsBlock batch sync failed", upload().failure)
        assertEquals(0L, service.countSteps(true))
        register()
        // Waits for two finished batches before reading the stored ids.
        assertNull(upload(batches = 2).failure) // 200 + 1
        val ids = blocks().map { it.id }
        assertTrue(ids.none { it == 0 })
        assertEquals(201, ids.toSet().size)
        // 201 × 10 = 2010 steps, all now counted as synchronized.
        assertEquals(2010L, service.countSteps(true))

        var ranking: PersonalRanking? = null
        // The personal ranking comes through TicketCodeAnalyzerService, so the steps uploaded
        // above must already be on the backend.
        TicketCodeAnalyzerService(ctx).queryPersonalRanking { ranking = it }
        await { ranking != null }
        assertEquals(listOf(1, 2010), listOf(ranking!!.rank, ranking!!.stepCount))

        val stats = PersonalStatService(ctx)
        var downloaded: Boolean? = null
        stats.download { _, ok -> downloaded = ok }
        await { downloaded != null }
        // The downloaded stat holds its figures as strings.
        assertEquals("2010", stats.getCurrent()!!.stat!!["totalSteps"])
        downloaded = null
        stats.download { _, ok -> downloaded = ok }
        await { downloaded != null }
        // The second download must replace the stored stat, not add a second row.
        assertEquals(1L, ModelManager.getInstance(ctx).model.personalStatDao.countOf())
    }

    @Test
    fun refreshTakesRecentBlocksFromTheBackendAndOlderDaysConsolidated() {
        val refused = Outcome()
        service.serviceDelegate = refused
        // The refusal comes before register(), so the failure message is the only effect.
        service.refreshStepsBlocksFromServer(true) // nobody logged in
        await { refused.ended }
        assertEquals("Steps blocks could not be retrieved from the server", refused.failure)
        register()
        service.persistStepsBlock(at(-5, 10.0), 100, 60, false)
        service.persistStepsBlock(at(-5, 12.0), 50, 60, false)
        service.persistStepsBlock(at(-1, 10.0), 200, 60, false)
        upload()
        // This block is added after the upload, so refresh must not keep it: local rows are
        // rebuilt from what the backend returns.
        service.persistStepsBlock(at(-1, 11.0), 7, 60, false) // not on the backend: dropped

        val outcome = Outcome()
        service.serviceDelegate = outcome
        service.refreshStepsBlocksFromServer(true)
        await { outcome.ended }
        assertEquals(1, outcome.finished)
        val stored = blocks().sortedBy { it.start }.map { listOf(it.start, it.count, it.duration) }
        // Five days ago falls outside the recent window. Its 100 and 50 come back as one block at
        // that day's start with 100 + 50 = 150 and duration ONE_DAY. Yesterday's 200 block comes
        // back unchanged, and the 7-step block is gone.
        assertEquals(listOf(listOf(at(-5, 0.0), 150, StepsBlockService.ONE_DAY), listOf(at(-1, 10.0), 200, 60)), stored)
        // Every row came from the backend, so each has a backend id.
        assertTrue(blocks().none { it.id == 0 })
        assertNoThreadLeftBehind {
            val again = Outcome()
            service.serviceDelegate = again
            service.refreshStepsBlocksFromServer(true)
            await { again.ended }
        }
    }

    @Test
    fun missingBlocksAreCollectedWhenTheLocalCountDiffers() {
        register()
        service.persistStepsBlock(at(-1, 10.0), 200, 60, false)
        service.persistStepsBlock(at(-1, 11.0), 300, 60, false)
        upload()
        // Local rows are cleared and only the 300-step block is stored again, with the extra
        // argument 0. The local count since yesterday then differs from the backend's 500.
        service.deleteAll()
        service.persistStepsBlock(at(-1, 11.0), 300, 60, false, 0)

        val outcome = Outcome()
        service.serviceDelegate = outcome
        service.collectMissingStepsFromServer(at(-1, 0.0))
        await { outcome.ended }
        // Expects exactly these two progress reports, in this order.
        assertEquals(listOf(10, 30), outcome.progress.toList())
        assertEquals(1, outcome.finished)
        // 200 + 300 = 500: the returned 300-step block does not add to the local one.
        assertEquals(500L, service.countSteps(false))
        // Only the returned 200-step block counts as synchronized.
        assertEquals(200L, service.countSteps(true))

        // counts agree now: nothing comes back
        val again = Outcome()
        service.serviceDelegate = again
        service.collectMissingStepsFromServer(at(-1, 0.0))
        await { again.ended }
        // The agreeing counts must not add rows, so the store still has two blocks.
        assertEquals(2L, service.countStepsBlocks())
        assertNull(again.failure)
        assertNoThreadLeftBehind {
            val next = Outcome()
            service.serviceDelegate = next
            service.collectMissingStepsFromServer(at(-1, 0.0))
            await { next.ended }
        }
    }
}
