/*
 * Tests pick each tracker kind on ChooseTrackerActivity and check three things: the tracker is
 * paired, the dashboard replaces the chooser, and the device is stored locally, created on the
 * backend and active in DeviceManager. assertPaired holds that shared check and returns the stored
 * Device. The tests then read the tracker's step history through Trackers.readHistory and check
 * which readings it counts. Process-wide tracker state is dropped after every test by
 * Trackers.reset, so each test starts with no paired tracker and no mock flag.
 */
package com.solrodor.walkingchallenge.app.pairing

import android.Manifest
import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.content.Intent
import android.hardware.Sensor
import android.hardware.SensorManager
import android.view.View
import android.webkit.WebView
import android.widget.ListView
import com.fitpolo.support.MokoSupport
import com.google.android.gms.fitness.HistoryApi
import com.solrodor.devices.DeviceManager
import com.solrodor.devices.StepTracker
import com.solrodor.helpers.WebViewActivity
import com.solrodor.model.Device
import com.solrodor.services.device.DeviceService
import com.solrodor.services.stepsblock.StepsBlockService
import com.solrodor.walkingchallenge.app.AppTestBase
import com.solrodor.walkingchallenge.app.BluetoothActivity
import com.solrodor.walkingchallenge.app.Host
import com.solrodor.walkingchallenge.app.LoginActivity
import com.solrodor.walkingchallenge.app.MainActivity
import com.solrodor.walkingchallenge.app.R
import com.solrodor.walkingchallenge.app.Timing
import com.solrodor.walkingchallenge.app.dashboard.DashboardActivity
import com.solrodor.walkingchallenge.app.pairing.Trackers.app
import com.solrodor.walkingchallenge.app.pairing.Trackers.readHistory
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowSensor
import java.net.HttpURLConnection
import java.net.URL
import java.util.Date

/** Each tracker kind is chosen, paired, stored, created on the backend and reports its step history. */
class PairTrackerTest : AppTestBase() {
    /**
     * A getter, so each use reads the clock anew.
     */
    private val now get() = System.currentTimeMillis()

    @After
    fun resetTrackers() = Trackers.reset()

    private fun chooser() = Host.start(Intent(app, ChooseTrackerActivity::class.java)).get() as ChooseTrackerActivity

    private fun click(activity: Activity, id: Int) = activity.findViewById<View>(id).performClick()

    /**
     * The cast to StepTracker throws if no tracker is active.
     */
    private fun active(activity: Activity) = DeviceManager.getInstance(activity as BluetoothActivity).active as StepTracker

    /** The dashboard replaces the pairing screen; the tracker is stored, created on the backend and active. */
    private fun assertPaired(screen: Activity, name: String): Device {
        // The next screen is polled because pairing finishes only after the backend answers.
        val next = Trackers.waitFor("next screen") { shadowOf(screen).nextStartedActivity }
        assertEquals(DashboardActivity::class.java.name, next.component?.className)
        assertTrue(screen.isFinishing)
        // A device id of 0 means the backend has not yet assigned one, so the wait lasts until the
        // backend's id is stored.
        val device = Trackers.waitFor("device id from the backend") { DeviceService(app).pairedDevice?.takeIf { it.id != 0 } }
        assertEquals(name, device.name)
        assertTrue("backend holds the device", Trackers.backendHolds(device))
        assertEquals(name, DeviceManager.getInstance(screen as BluetoothActivity).active?.name)
        return device
    }

    /**
     * Adding a step-counter sensor is what makes the phone option appear on the chooser.
     */
    private fun addStepCounter(): Sensor {
        val sensor = ShadowSensor.newInstance(Sensor.TYPE_STEP_COUNTER)
        shadowOf(app.getSystemService(SensorManager::class.java)).addSensor(sensor)
        return sensor
    }

    @Test
    fun phoneCountsTheStepCounterSensor() {
        Trackers.registerUser()
        val sensor = addStepCounter()
        val chooser = chooser()
        click(chooser, R.id.phoneIcon)
        assertPaired(chooser, "Phone")

        val sensors = shadowOf(app.getSystemService(SensorManager::class.java))
        // the sensor counts since boot: the first reading is the base
        for (counter in listOf(5000f, 5040f, 5100f)) {
            sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(sensor).setValues(floatArrayOf(counter)).build())
        }
        val history = readHistory(active(chooser), Date(now - 3_600_000))
        // The first reading of 5,000 is the base, so 5,100 − 5,000 = 100 steps are counted.
        assertEquals(100, history.steps!!.sumOf { it.count })
        assertNotNull(history.lastReading)
    }

    @Test
    fun mockTrackerFromTheStartExtraSkipAndReplacingIt() {
        Trackers.registerUser()
        var chooser = chooser()
        // without the start extra no mock, without a step counter no phone
        assertEquals(View.GONE, chooser.findViewById<View>(R.id.mockFitbitIcon).visibility)
        assertEquals(View.GONE, chooser.findViewById<View>(R.id.phoneIcon).visibility)
        // This restarts the app with the mocktracker extra until it reaches LoginActivity; reset
        // clears MyApp.enableMockTracker again after the test.
        Timing.runTo(Intent(app, MainActivity::class.java).putExtra("mocktracker", true), LoginActivity::class.java)
        chooser = chooser()
        // skip: the dashboard opens over the chooser, nothing is paired
        shadowOf(chooser).clickMenuItem(R.id.action_skip)
        assertEquals(DashboardActivity::class.java.name, shadowOf(chooser).nextStartedActivity?.component?.className)
        // The chooser stays open after skipping, so it can still be used to pair the mock.
        assertFalse(chooser.isFinishing)
        assertNull(DeviceService(app).pairedDevice)

        click(chooser, R.id.mockFitbitIcon)
        val mock = assertPaired(chooser, "Mock")
        // Going 125 s back leaves two whole minutes before now, which at 10 s per sample gives the
        // 12 samples checked below.
        val from = Date(now - 125_000)
        val history = readHistory(active(chooser), from)
        // a sample every 10 s over the two whole minutes since from
        assertEquals(12, history.steps!!.size)
        assertEquals(from, history.steps!!.first().date)
        assertTrue(history.steps!!.all { it.count in 1..20 })
        assertEquals(Date(from.time + 120_000), history.lastReading)

        // pairing another tracker unpairs this one, here and on the backend
        addStepCounter()
        val next = chooser()
        click(next, R.id.phoneIcon)
        assertPaired(next, "Phone")
        assertFalse("backend dropped the mock", Trackers.backendHolds(mock))
        // Only the new phone device remains in the local device table.
        assertEquals(1L, DeviceService(app).model.deviceDao.countOf())
    }

    @Test
    fun googleFitAsksForTheActivityPermissionThenReadsFitHistory() {
        Trackers.registerUser()
        val chooser = chooser()
        click(chooser, R.id.fitIcon)
        assertEquals(listOf(Manifest.permission.ACTIVITY_RECOGNITION), shadowOf(chooser).lastRequestedPermission.requestedPermissions.toList())
        Host.settle(200)
        // Without the permission nothing is paired; the chooser only starts the system permission
        // request.
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(chooser).nextStartedActivity.action)
        assertNull(DeviceService(app).pairedDevice)

        // Once the permission is granted, a second click goes ahead and pairs.
        shadowOf(app).grantPermissions(Manifest.permission.ACTIVITY_RECOGNITION)
        click(chooser, R.id.fitIcon)
        val paired = assertPaired(chooser, "Google Fit").createdAt!!.time
        // The three samples straddle the pairing time: 999 steps before it, 250 after it, and 40
        // marked as user_input.
        HistoryApi.recordSteps(paired - 60_000, paired - 1_000, 999)
        HistoryApi.recordSteps(paired + 1, paired + 10, 250)
        HistoryApi.recordSteps(paired + 11, paired + 20, 40, "user_input")
        Thread.sleep(30)
        val history = readHistory(active(chooser), Date(paired))
        // steps from before the pairing and steps typed in by hand are left out
        assertEquals(listOf(250), history.steps!!.map { it.count })
        // The last reading is the end of the only counted sample, paired + 10 ms.
        assertEquals(Date(paired + 10), history.lastReading)
    }

    @Test
    fun fitbitConnectsOnTheBackendsPageAndItsStepsComeFromTheBackend() {
        val user = Trackers.registerUser()
        val chooser = chooser()
        click(chooser, R.id.fitbitIcon)
        val page = shadowOf(chooser).nextStartedActivityForResult
        assertEquals(5729, page.requestCode)
        // The connect page is built from the intent the chooser started for a result.
        val web = Robolectric.buildActivity(WebViewActivity::class.java, page.intent).setup().get()
        val webView = web.findViewById<WebView>(R.id.webView)
        val connectUrl = shadowOf(webView).lastLoadedUrl
        // the browser's part: the page's Allow link goes through the backend's authorization to the success URL
        val allow = Regex("href=\"([^\"]+)\"").find(URL(connectUrl).readText())!!.groupValues[1]
        val authorize = URL(URL(connectUrl), allow).openConnection() as HttpURLConnection
        // Redirects are not followed, so the 302's Location can be handed to the web view client,
        // as the browser would be.
        authorize.instanceFollowRedirects = false
        assertEquals(302, authorize.responseCode)
        // The client claims the success URL, which sets RESULT_OK and finishes the page.
        assertTrue(shadowOf(webView).webViewClient.shouldOverrideUrlLoading(webView, authorize.getHeaderField("Location")))
        assertEquals(Activity.RESULT_OK, shadowOf(web).resultCode)
        assertTrue(web.isFinishing)

        // The page's result is delivered back to the chooser, which then completes the pairing.
        shadowOf(chooser).receiveResult(page.intent, Activity.RESULT_OK, null)
        assertPaired(chooser, "Fitbit")
        assertEquals("fitbit", backend.connectedTracker(user.activeAttendance!!.id))

        Trackers.uploadBlock(Date(now - 7_200_000), 800, 600)
        Trackers.uploadBlock(Date(now - 6_600_000), 200, 120)
        val history = readHistory(active(chooser), Date(now - 10_800_000))
        // the blocks are stored by the app itself, with the backend's ids
        assertTrue(history.steps!!.isEmpty())
        assertNotNull(history.lastReading)
        // The two uploaded blocks add up to 800 + 200 = 1,000 stored steps.
        assertEquals(1000L, StepsBlockService(app).countSteps(true))
    }

    @Test
    fun braceletFoundByAScanIsPairedAndReadsItsRecords() {
        Trackers.registerUser()
        // The scan needs an enabled Bluetooth adapter to find the bracelet.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true)
        val chooser = chooser()
        click(chooser, R.id.customTrackerIcon)
        val custom = Host.start(shadowOf(chooser).nextStartedActivity).get()
        val list = custom.findViewById<ListView>(R.id.trackerList)
        Trackers.until("bracelet found") { list.adapter.count > 0 }
        assertEquals(MokoSupport.BRACELET_NAME, list.adapter.getItem(0))
        list.performItemClick(list.adapter.getView(0, null, list), 0, 0)
        val device = assertPaired(custom, MokoSupport.BRACELET_NAME)
        assertEquals(MokoSupport.BRACELET_ADDRESS, device.address)

        val from = Date(now - 3_600_000)
        MokoSupport.recordSteps(Date(from.time - 60_000), 50, 60)
        MokoSupport.recordSteps(Date(from.time + 60_000), 300, 240)
        val history = readHistory(active(custom), from)
        assertEquals(listOf(300), history.steps!!.map { it.count })
        // The 300 steps start at from + 60 s and last 240 s, so the last reading is from + 300,000
        // ms; the record before from is left out.
        assertEquals(Date(from.time + 300_000), history.lastReading)
    }
}
