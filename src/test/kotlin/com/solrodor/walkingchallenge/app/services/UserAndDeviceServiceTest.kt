/*
 * Tests of UserService, DeviceService and PersonalStatService against the backend. The services'
 * results are checked locally and, through call, by asking the backend directly over the app's
 * REST layer. Each asynchronous service call gets its own Outcome as serviceDelegate and is
 * awaited before anything is asserted.
 */
package com.solrodor.walkingchallenge.app.services

import com.solrodor.model.ModelManager
import com.solrodor.model.rest.RestDevice
import com.solrodor.model.rest.RestUser
import com.solrodor.services.EventService
import com.solrodor.services.device.DeviceService
import com.solrodor.services.leaderboard.PersonalStatService
import com.solrodor.services.user.UserService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import retrofit.Callback
import retrofit.RetrofitError
import retrofit.client.Response

class UserAndDeviceServiceTest : ServiceTestBase() {

    /**
     * A getter, so ModelManager's rest object is fetched anew on every use.
     */
    private val rest get() = ModelManager.getInstance(ctx).rest

    /** Runs one backend call of the app's REST layer; its answer, or the failure's status. */
    private fun <T> call(request: (Callback<T>) -> Unit): Pair<T?, Int?> {
        var answer: Pair<T?, Int?>? = null
        request(object : Callback<T> {
            override fun success(t: T, response: Response) { answer = Pair(t, null) }
            // A failure without an HTTP response yields -1 instead of a status.
            override fun failure(error: RetrofitError) { answer = Pair(null, error.response?.status ?: -1) }
        })
        await { answer != null }
        return answer!!
    }

    @Test
    fun registrationStoresTheBackendsUserOrReportsItsRefusal() {
        val events = EventService(ctx)
        // Event 1001 becomes current, so registration is checked against its activation code.
        events.makeCurrent(events.allEvents!!.first { it.id == 1001 })
        assertEquals("Activation code is not valid for this event", register(activationCode = "WRONG").failure)
        val users = UserService(ctx)
        assertNull(users.currentUser)
        // A refused registration stores no user and counts no login.
        assertEquals(0, users.getNumLogins())

        // One finished callback on success.
        assertEquals(1, register(activationCode = "STEPUP26").finished)
        val user = users.currentUser!!
        assertEquals("ann@example.org", user.email)
        assertEquals(1001, user.activeAttendance!!.event!!.id)
        assertNotNull(user.activeAttendance!!.uuid)
        assertEquals(1, users.getNumLogins())
        users.recordLogin()
        assertEquals(2, users.getNumLogins())
    }

    @Test
    fun anUpdateIsStoredOnlyOnceTheBackendTookIt() {
        // Registering this other account first makes its email taken for the update below.
        register("bob@example.org")
        register()
        val users = UserService(ctx)
        val outcome = Outcome()
        users.serviceDelegate = outcome
        val ann = users.currentUser!!
        ann.nickName = "Annie"
        users.updateCurrentUser(ann)
        await { outcome.ended }
        assertEquals("Annie", users.currentUser!!.nickName)
        // Logging in against the backend itself proves the new nickname reached it, not just the
        // local store.
        val (answer, _) = call<RestUser.Wrapper> { rest.restUser.login("ann@example.org", "secret1", it) }
        assertEquals("Annie", answer!!.user.nickName)

        val refused = Outcome()
        users.serviceDelegate = refused
        ann.email = "bob@example.org"
        users.updateCurrentUser(ann)
        await { refused.ended }
        assertEquals("Email has already been taken", refused.failure)
        // The backend refused, so the local user keeps its old email.
        assertEquals("ann@example.org", users.currentUser!!.email)

        backend.stop()
        val offline = Outcome()
        users.serviceDelegate = offline
        ann.email = "ann@example.org"
        ann.nickName = "Offline"
        users.updateCurrentUser(ann)
        await { offline.ended }
        // With the backend stopped the update fails with the connection message, and the last
        // accepted nickname stays.
        assertEquals("The server could not be reached. Please check your connection and try again.", offline.failure)
        assertEquals("Annie", users.currentUser!!.nickName)
    }

    @Test
    fun thePairedDeviceIsCreatedUpdatedAndDeletedOnTheBackend() {
        register()
        val devices = DeviceService(ctx)
        devices.newPairedDevice("Mock", "00:11:22:33:44:55")
        assertEquals("Mock", UserService(ctx).currentUser!!.pairedDevice!!.name)
        devices.syncPairedDeviceWithServer()
        // Sync runs in the background. Waiting for a nonzero id shows the backend created the
        // device.
        await { devices.pairedDevice!!.id != 0 }
        val paired = devices.pairedDevice!!

        paired.batteryPercent = 80
        devices.updateDeviceOnServer(paired) // stored once the backend took it
        await { devices.pairedDevice!!.batteryPercent == 80 }
        // The update keeps the backend id.
        assertEquals(paired.id, devices.pairedDevice!!.id)

        devices.unpairDevice()
        assertNull(devices.pairedDevice)
        // Retried until the backend answers 404 for the old id, so a delete still under way does
        // not fail the test.
        await { call<RestDevice.Wrapper> { rest.restDevice.update(paired.id.toString(), RestDevice.Wrapper(paired), it) }.second == 404 }
    }

    @Test
    fun personalStatsStayUntouchedWhenTheDownloadFails() {
        var downloaded: Boolean? = null
        val stats = PersonalStatService(ctx)
        stats.download { _, ok -> downloaded = ok } // nobody logged in
        await { downloaded != null }
        assertEquals(false, downloaded)
        // The failed download leaves no stored stat.
        assertNull(stats.getCurrent())
    }
}
