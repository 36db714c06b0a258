/*
 * Tests the dashboard: the days of steps in its pager, graph and list, and its features sheet. It
 * also covers syncing from the phone's step counter and from a bracelet, the messages shown when
 * no usable tracker is paired, and find my tracker. Every dashboard started goes into a list, so
 * teardown can cancel a bracelet battery ticker that would otherwise keep running into later
 * tests. The helpers read private fragment state by reflection, build options menus by hand to
 * check item visibility, and wait on the sync line text to know when a sync has ended. No test
 * runs across midnight, because the assertions name today and earlier days.
 */
package com.solrodor.walkingchallenge.app.dashboard

import android.bluetooth.BluetoothAdapter
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.hardware.Sensor
import android.hardware.SensorManager
import android.os.Looper
import android.view.View
import android.widget.ListView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.viewpager.widget.ViewPager
import com.fitpolo.support.MokoSupport
import com.google.android.material.navigation.NavigationView
import com.solrodor.model.StepsBlock
import com.solrodor.services.device.DeviceService
import com.solrodor.services.stepsblock.StepsBlockService
import com.solrodor.walkingchallenge.app.AppTestBase
import com.solrodor.walkingchallenge.app.Host
import com.solrodor.walkingchallenge.app.R
import com.solrodor.walkingchallenge.app.Timing
import com.solrodor.walkingchallenge.app.history.HistoryListFragment
import com.solrodor.walkingchallenge.app.pairing.ChooseTrackerActivity
import com.solrodor.walkingchallenge.app.pairing.Trackers
import com.solrodor.walkingchallenge.app.pairing.Trackers.app
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboMenu
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowSensor
import kotlinx.coroutines.channels.ReceiveChannel
import java.util.Calendar
import java.util.Date

/** The dashboard, step sync and find my tracker. */
class DashboardTest : AppTestBase() {
    /**
     * A getter, so each use reads the clock afresh.
     */
    private val now get() = System.currentTimeMillis()

    /** The tests speak of today's and earlier days' steps: none runs across midnight. */
    @Before
    fun offMidnight() = Timing.awayFromMidnight()

    /**
     * Every dashboard started by controller or recreate, so resetTrackers can stop the tickers of
     * those still alive.
     */
    private val dashboards = mutableListOf<DashboardActivity>()

    /** A bracelet's dashboard reads its battery each minute on a wall-clock ticker that nothing stops: stopped here,
     * so that it cannot reach into the tests that follow. */
    @After
    fun resetTrackers() {
        // Destroyed dashboards are skipped; destroying one closes its ticker, as the last test
        // checks.
        dashboards.filter { !it.isDestroyed }.forEach { batteryTicker(it).cancel() }
        Trackers.reset()
    }

    /** Nine o'clock on the day [days] days from today. */
    private fun dayAt9(days: Int): Date = Calendar.getInstance().apply {
        add(Calendar.DAY_OF_MONTH, days)
        set(Calendar.HOUR_OF_DAY, 9); set(Calendar.MINUTE, 0); set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0)
    }.time

    private fun dashboard() = controller().get() as DashboardActivity

    /**
     * Every started activity is recorded here, so teardown sees it even if the test fails before
     * its end.
     */
    private fun controller() = Host.start(Intent(app, DashboardActivity::class.java)).also { dashboards += it.get() as DashboardActivity }

    private fun mainFragment(activity: DashboardActivity) =
        activity.supportFragmentManager.fragments.filterIsInstance<DashboardActivityFragment>().single()

    /**
     * batteryTicker is a private field, read by reflection from the one DashboardActivityFragment;
     * single() fails if there is none or more than one.
     */
    private fun batteryTicker(activity: DashboardActivity) =
        DashboardActivityFragment::class.java.getDeclaredField("batteryTicker").apply { isAccessible = true }.get(mainFragment(activity)) as ReceiveChannel<*>

    private fun child(activity: DashboardActivity, id: Int): Fragment = mainFragment(activity).childFragmentManager.findFragmentById(id)!!

    private fun syncLine(activity: DashboardActivity) = activity.findViewById<TextView>(R.id.syncMessage).text.toString()

    /**
     * Before a sync completes the line says something else, e.g. "No steps synced yet", so this
     * wait marks the sync's end.
     */
    private fun waitForSync(activity: DashboardActivity) = Trackers.until("sync") { syncLine(activity).startsWith("Last steps synced") }

    /**
     * A fresh menu is built and prepared each time, so item visibility reflects what
     * onPrepareOptionsMenu decides now.
     */
    private fun menuOf(activity: DashboardActivity) = RoboMenu(activity).also {
        activity.onCreateOptionsMenu(it)
        activity.onPrepareOptionsMenu(it)
    }

    private fun localBlocks(): List<StepsBlock> = StepsBlockService(app).model.stepsBlockDao.queryForAll()

    @Test
    fun dashboardShowsTheDaysInPagerGraphAndListAndTheThemesFeatures() {
        Trackers.registerUser()
        DeviceService(app).newPairedDevice("Mock", null)
        val steps = StepsBlockService(app)
        steps.persistStepsBlock(dayAt9(-3), 800, 600, false)
        steps.persistStepsBlock(dayAt9(-1), 1200, 900, false)
        // 90 seconds ago, but not before the start of today, so the block always counts as today's
        // steps.
        steps.persistStepsBlock(Date(maxOf(now - 90_000, Timing.startOfToday().time)), 345, 60, false)

        val controller = controller()
        var activity = controller.get() as DashboardActivity
        // Runs the main looper's pending work so the views are filled, without waiting for a sync.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("No steps synced yet", syncLine(activity))
        assertEquals(View.GONE, activity.findViewById<View>(R.id.batteryLabel).visibility)
        val pager = activity.findViewById<ViewPager>(R.id.pager)
        // Days -3 through 0 make four pages, including day -2, which has no steps.
        assertEquals(4, pager.adapter!!.count)
        // The pager opens on the last page, which is today.
        assertEquals(3, pager.currentItem)
        assertTrue(Host.texts(pager).containsAll(listOf("Today's Steps", "345")))

        // the graph: a bar a day, the day shown in the pager labelled with its count
        fun graph() = Canvas(Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888)).also {
            child(activity, R.id.historyGraph).requireView().apply { layout(0, 0, 400, 200) }.draw(it)
        }
        // Four bars are drawn, one per day, including the empty one.
        assertEquals(4, shadowOf(graph()).rectPaintHistoryCount)
        // The first text drawn is the label of the day the pager shows.
        assertEquals("345", shadowOf(graph()).getDrawnTextEvent(0).text)

        val list = (child(activity, R.id.historyList) as HistoryListFragment).listView as ListView
        val rows = (0 until list.adapter.count).map { list.adapter.getView(it, null, list).findViewById<TextView>(R.id.historystepcount).text.toString() }
        // Rows run newest first, and the day without steps shows "0 Steps".
        assertEquals(listOf("345 Steps", "1,200 Steps", "0 Steps", "800 Steps"), rows)

        // the chevron of today's page goes back a day
        val today = (0 until pager.childCount).map { pager.getChildAt(it) }.single { Host.texts(it).contains("Today's Steps") }
        today.findViewById<View>(R.id.leftchevron).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // Page 2 is yesterday, so the graph's label follows the pager to 1,200.
        assertEquals(2, pager.currentItem)
        assertEquals("1,200", shadowOf(graph()).getDrawnTextEvent(0).text)
        // the mock can't buzz: no find my tracker
        assertFalse(menuOf(activity).findItem(R.id.action_find_my_tracker).isVisible)

        // turned: the new activity's pager shows the days
        activity = controller.recreate().get() as DashboardActivity
        dashboards += activity
        shadowOf(Looper.getMainLooper()).idle()
        val turnedPager = activity.findViewById<ViewPager>(R.id.pager)
        assertEquals(4, turnedPager.adapter!!.count)
        assertTrue(Host.texts(turnedPager).containsAll(listOf("Today's Steps", "345")))

        shadowOf(activity).clickMenuItem(R.id.action_features)
        shadowOf(Looper.getMainLooper()).idle()
        val sheet = activity.supportFragmentManager.findFragmentByTag("FEATURES") as BottomSheet
        val menu = sheet.requireView().findViewById<NavigationView>(R.id.navigation_view).menu
        val shown = (0 until menu.size()).map { menu.getItem(it) }.filter { it.isVisible }.map { it.title.toString() }
        assertEquals(setOf("Scan In", "Connect", "Meditate", "Stretching", "Tweet", "Share on Facebook", "Wellness tips", "Journal"), shown.toSet())
        // The size check catches a title shown twice, which the set comparison alone would miss.
        assertEquals(8, shown.size)
    }

    @Test
    fun syncStoresThePhonesStepsAndUploadsThem() {
        Trackers.registerUser()
        DeviceService(app).newPairedDevice("Phone", null)
        // A step counter sensor is added, which the phone tracker listens to for steps.
        val sensor = ShadowSensor.newInstance(Sensor.TYPE_STEP_COUNTER)
        val sensors = shadowOf(app.getSystemService(SensorManager::class.java))
        sensors.addSensor(sensor)

        val activity = dashboard()
        waitForSync(activity)
        // The counter is cumulative, so these three events make 7120 - 7000 = 120 steps.
        for (counter in listOf(7000f, 7050f, 7120f)) {
            sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(sensor).setValues(floatArrayOf(counter)).build())
        }
        // Tapping the top panel starts a sync that stores and uploads the counted steps.
        activity.findViewById<View>(R.id.topPanel).performClick()
        // Blocks keep id 0 until uploaded, so the wait ends only when every local block has a
        // non-zero id.
        Trackers.until("blocks uploaded") { localBlocks().isNotEmpty() && localBlocks().all { it.id != 0 } }

        assertEquals(120, localBlocks().sumOf { it.count })
        // The local and backend ids must match as sets, which shows the upload stored each block
        // once.
        assertEquals(localBlocks().map { it.id }.toSet(), Trackers.backendBlocks().map { it.id }.toSet())
        assertEquals(120, Trackers.backendBlocks().sumOf { it.count })
        assertTrue(Host.texts(activity.findViewById(R.id.pager)).contains("120"))
        assertTrue(DeviceService(app).pairedDevice!!.lastSync != null)
    }

    @Test
    fun aBonusBoostDoesNotMoveWhereTheNextSyncReadsFrom() {
        Trackers.registerUser()
        DeviceService(app).newPairedDevice("Mock", null)
        val service = StepsBlockService(app)
        service.persistStepsBlock(Date(now - 300_000), 40, 10, false)
        // The boost block is created after the tracker block of five minutes ago, so it is the
        // newer of the two.
        service.createBoostStepsBlock(500, "WALK-BONUS-1")
        waitForSync(dashboard())
        // the mock's samples, one each 10 s since the last tracker block, are all stored
        assertTrue(localBlocks().count { it.duration >= 0 } >= 30)
    }

    @Test
    fun withoutAUsableTrackerTheSyncSaysWhyAndOffersPairing() {
        Trackers.registerUser()
        fun pairDialog(activity: DashboardActivity, title: String): AlertDialog {
            // The pairing dialog appears once the first sync gives up.
            val dialog = Trackers.waitFor("pair dialog") { activity.supportFragmentManager.findFragmentByTag("PAIR_DEVICE") as DialogFragment? }
            assertTrue(Host.texts(dialog.requireDialog().window!!.decorView).contains(title))
            return dialog.requireDialog() as AlertDialog
        }
        // nothing paired (pairing was skipped)
        var activity = dashboard()
        pairDialog(activity, "There is no tracker paired").getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // The positive button starts tracker selection.
        assertEquals(ChooseTrackerActivity::class.java.name, shadowOf(activity).nextStartedActivity?.component?.className)
        // a tracker the app does not know
        DeviceService(app).newPairedDevice("Pebble 2", null)
        activity = dashboard()
        pairDialog(activity, "This tracker cannot be used on this device").getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        // a bracelet while Bluetooth is off
        DeviceService(app).newPairedDevice(MokoSupport.BRACELET_NAME, MokoSupport.BRACELET_ADDRESS)
        activity = dashboard()
        // With a bracelet paired but Bluetooth not enabled, no dialog is expected; the sync line
        // says why.
        Trackers.until("no bluetooth") { syncLine(activity) == "Bluetooth is not enabled" }
    }

    @Test
    fun braceletShowsItsBatteryAndFindMyTrackerBuzzesIt() {
        Trackers.registerUser()
        DeviceService(app).newPairedDevice(MokoSupport.BRACELET_NAME, MokoSupport.BRACELET_ADDRESS)
        // Bluetooth is turned on and the bracelet is given a battery level and steps before the
        // dashboard starts, so its first sync reads them.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true)
        MokoSupport.setBatteryPercent(57)
        MokoSupport.recordSteps(Date(), 64, 30)

        val controller = controller()
        val activity = controller.get() as DashboardActivity
        waitForSync(activity)
        Trackers.until("battery shown") { activity.findViewById<TextView>(R.id.batteryLabel).text.toString() == "Battery 57%" }
        assertEquals(57, activity.findViewById<ProgressBar>(R.id.batteryValue).progress)
        // The 64 steps recorded on the bracelet are stored locally after the sync.
        assertEquals(64, localBlocks().sumOf { it.count })

        assertTrue(menuOf(activity).findItem(R.id.action_find_my_tracker).isVisible)
        // The count is taken before the click, so the wait below looks for exactly one more buzz.
        val buzzes = MokoSupport.getInstance().buzzCount
        shadowOf(activity).clickMenuItem(R.id.action_find_my_tracker)
        Trackers.until("buzz") { MokoSupport.getInstance().buzzCount == buzzes + 1 }
        // leaving the dashboard ends its battery polling
        val ticker = batteryTicker(activity)
        controller.pause().stop().destroy()
        assertTrue(ticker.isClosedForReceive)
    }
}
