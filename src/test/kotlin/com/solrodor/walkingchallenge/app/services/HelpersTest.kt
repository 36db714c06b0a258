/*
 * Tests three helpers: StepSums ordering and gap filling by day, the reference times
 * FiveKChronoAnalyzer picks for 5K times, and how often the bundled events, themes and ticket
 * codes are seeded. The tests run on ServiceTestBase, so test event 4001 exists besides the
 * bundle.
 */
package com.solrodor.walkingchallenge.app.services

import com.solrodor.helpers.Chrono
import com.solrodor.helpers.DateHelpers
import com.solrodor.helpers.FiveKChronoAnalyzer
import com.solrodor.helpers.ZipThemeSeeder
import com.solrodor.model.ModelManager
import com.solrodor.services.EventService
import com.solrodor.services.stepsblock.LocalDate
import com.solrodor.services.stepsblock.StepSums
import org.junit.Assert.assertEquals
import org.junit.Test
import java.util.Date

class HelpersTest : ServiceTestBase() {

    /**
     * The start of the day offset days from today, as a LocalDate.
     */
    private fun day(offset: Int) = LocalDate(DateHelpers.startOfDay(Date(), offset))

    @Test
    fun stepSumsRunFromTheOldestDayAndNormalizeFillsTheGapsUpToToday() {
        val sums = StepSums()
        sums.put(day(-1), 30)
        sums.put(day(-4), 10)
        sums.put(day(-3), 20)
        // Days come out oldest first whatever order they were put in.
        assertEquals(listOf(day(-4), day(-3), day(-1)), (0 until sums.size()).map { sums.getDateAtIndex(it) })
        sums.normalize()
        assertEquals((-4..0).map { day(it) }, (0 until sums.size()).map { sums.getDateAtIndex(it) })
        // normalize filled day −2 and today with 0, giving 10, 20, 0, 30, 0.
        assertEquals(listOf(10, 20, 0, 30, 0), (0 until sums.size()).map { sums[sums.getDateAtIndex(it)] })
        // Even an empty StepSums normalizes to a single day, today; normalize returns the sums, so
        // the call chains.
        assertEquals(listOf(day(0)), StepSums().normalize().let { s -> (0 until s.size()).map { s.getDateAtIndex(it) } })
    }

    @Test
    fun fiveKTimesGetTheFastestReferenceTheyBeat() {
        val analyzer = FiveKChronoAnalyzer()
        // At the boundaries, 12:34 maps to the men's record, 12:35 to the women's, 34:59 to the
        // average time, and 35:00 or slower to no reference.
        assertEquals(Pair("the men's 5K world record", false), analyzer.analyze(Chrono(0, 12, 34)))
        assertEquals(Pair("the women's 5K world record", false), analyzer.analyze(Chrono(0, 12, 35)))
        assertEquals(Pair("the average 5K running time", true), analyzer.analyze(Chrono(0, 34, 59)))
        assertEquals(Pair(null, true), analyzer.analyze(Chrono(0, 35, 0)))
        assertEquals(Pair(null, true), analyzer.analyze(Chrono(1, 0, 0)))
    }

    @Test
    fun theBundleIsSeededOnceAndAgainAfterTheEventsWereDeleted() {
        val model = ModelManager.getInstance(ctx).model
        // MyApp seeded at start; the test event 4001 was added since
        fun counts() = listOf(model.eventDao.countOf(), model.themeDao.countOf(), model.ticketCodeDao.countOf())
        // The counts are 4 events (the three bundled plus 4001), 3 themes and 11 ticket codes.
        assertEquals(listOf(4L, 3L, 11L), counts())
        assertEquals(1001, model.ticketCodeDao.queryForEq("code", "WALK-BONUS-1").single().event!!.id)
        assertEquals("STEPUP26", model.eventDao.queryForId(1001).activationCode)
        // each bundled theme links terms and privacy pages that the app ships
        for (theme in model.themeDao.queryForAll()) for (url in listOf(theme.termsURL!!, theme.privacyURL!!)) {
            // open throws if a theme links a page that is not among the assets.
            ctx.assets.open(url.path.removePrefix("/android_asset/")).close()
        }
        ZipThemeSeeder(ctx).seedToModel()
        // Seeding again adds no duplicates.
        assertEquals(listOf(4L, 3L, 11L), counts())

        EventService(ctx).deleteAllEvents()
        assertEquals(listOf(1001, 1002, 1003), EventService(ctx).allEvents!!.map { it.id }.sorted())
        // After the delete, the three bundled events are seeded again and test event 4001 is gone.
        assertEquals(listOf(3L, 3L, 11L), counts())
    }
}
