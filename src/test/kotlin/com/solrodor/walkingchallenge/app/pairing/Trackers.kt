/*
 * Test helpers for the tracker tests: registering a user, polling the main looper until an answer
 * arrives, asking the backend directly, reading a tracker's history and resetting process-wide
 * tracker state. Each backend call goes through the app's Retrofit rest client and stores its
 * callback's result in a local variable. waitFor or until then runs the main looper until that
 * variable is set. reset must run after each test, because trackers and DeviceManager keep
 * singletons that would otherwise carry over.
 */
package com.solrodor.walkingchallenge.app.pairing

import android.app.Application
import com.fitpolo.support.MokoSupport
import com.google.android.gms.fitness.HistoryApi
import com.solrodor.devices.DeviceManager
import com.solrodor.devices.GoogleFitApiStepTracker
import com.solrodor.devices.PhoneStepTracker
import com.solrodor.devices.ServerConnectedTracker
import com.solrodor.devices.StepTracker
import com.solrodor.devices.StepTrackerDelegate
import com.solrodor.model.Device
import com.solrodor.model.ModelManager
import com.solrodor.model.StepTrackerSteps
import com.solrodor.model.StepsBlock
import com.solrodor.model.User
import com.solrodor.model.rest.RestDevice
import com.solrodor.model.rest.RestStepsBlock
import com.solrodor.services.EventService
import com.solrodor.services.user.UserService
import com.solrodor.walkingchallenge.app.Host
import com.solrodor.walkingchallenge.app.MyApp
import org.robolectric.RuntimeEnvironment
import retrofit.Callback
import retrofit.RetrofitError
import retrofit.client.Response
import java.util.Date
import java.util.TimeZone

/** The test side around the trackers: a registered user, waiting for answers, the backend's view, resets. */
object Trackers {
    val app: Application get() = RuntimeEnvironment.getApplication()

    /** A user of event 1001 registered on the stub backend through the app's UserService, stored as current. */
    fun registerUser(): User {
        val events = EventService(app)
        // first throws if event 1001 is not among the stored events.
        events.makeCurrent(events.allEvents!!.first { it.id == 1001 })
        val user = User()
        user.email = "walker@example.org"
        user.nickName = "Walker"
        user.password = "secret12"
        user.passwordConfirmation = "secret12"
        UserService(app).registerUser(user, "STEPUP26")
        // The user is read back only once registration has stored them as current.
        return waitFor("registration") { UserService(app).currentUser }
    }

    /** Runs the main looper until [value] gives something (bounded generously: a slow machine answers later). */
    fun <T> waitFor(what: String, timeoutMs: Long = 60000, value: () -> T?): T {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            value()?.let { return it }
            if (System.currentTimeMillis() > end) throw AssertionError("timed out waiting for $what")
            Host.settle(50)
        }
    }

    /**
     * A true condition becomes a non-null value; false becomes null and keeps waiting.
     */
    fun until(what: String, timeoutMs: Long = 60000, condition: () -> Boolean) =
        waitFor(what, timeoutMs) { if (condition()) true else null }

    /** Whether the backend holds this device (it answers an update of it). */
    fun backendHolds(device: Device): Boolean {
        // A failure sets answer to false, which is non-null, so the wait ends on either outcome.
        var answer: Boolean? = null
        ModelManager.getInstance(app).rest.restDevice.update(device.id.toString(), RestDevice.Wrapper(device),
            object : Callback<RestDevice.Wrapper> {
                override fun success(wrapper: RestDevice.Wrapper?, response: Response?) { answer = true }
                override fun failure(error: RetrofitError?) { answer = false }
            })
        return waitFor("device answer") { answer }
    }

    /** The steps blocks the backend holds for the current user, oldest first. */
    fun backendBlocks(): List<StepsBlock> {
        var blocks: List<StepsBlock>? = null
        ModelManager.getInstance(app).rest.restStepsBlock.get(null, TimeZone.getDefault().id,
            object : Callback<RestStepsBlock.StepsBlockList> {
                override fun success(list: RestStepsBlock.StepsBlockList, response: Response?) { blocks = list.stepsBlocks }
                // A failed request throws from the callback rather than leaving blocks null until
                // the timeout.
                override fun failure(error: RetrofitError?) = throw AssertionError(error)
            })
        return waitFor("backend blocks") { blocks }
    }

    /** Stores a block on the backend as the current user, as a maker's cloud would hand it in. */
    fun uploadBlock(start: Date, count: Int, duration: Int) {
        val block = StepsBlock()
        block.start = start
        block.count = count
        block.duration = duration
        // Set by the success callback; the wait below ends once the backend has stored the block.
        var done = false
        ModelManager.getInstance(app).rest.restStepsBlock.create(RestStepsBlock.Wrapper(block),
            object : Callback<RestStepsBlock.Wrapper> {
                override fun success(wrapper: RestStepsBlock.Wrapper?, response: Response?) { done = true }
                override fun failure(error: RetrofitError?) = throw AssertionError(error)
            })
        until("block upload") { done }
    }

    /** What a tracker reported to its delegate. */
    class History : StepTrackerDelegate {
        @Volatile var steps: List<StepTrackerSteps>? = null
        @Volatile var lastReading: Date? = null
        @Volatile var done = false

        override fun historyStepsProgress(tracker: StepTracker, progress: Double, stepCount: Int) {}

        override fun historyStepsExtracted(tracker: StepTracker, steps: List<StepTrackerSteps>, lastReadingDate: Date?) {
            this.steps = steps
            lastReading = lastReadingDate
            // done is written after the other fields, so a caller that sees done also sees steps
            // and lastReading.
            done = true
        }
    }

    fun readHistory(tracker: StepTracker, from: Date): History {
        val history = History()
        // The delegate is set before reading starts, so an early callback is not missed.
        tracker.delegate = history
        tracker.startReadPedometerHistory(from)
        until("step history") { history.done }
        return history
    }

    /** Drops the trackers' process-wide state, as a new process would have it. */
    fun reset() {
        DeviceManager.reset()
        MyApp.enableMockTracker = false
        HistoryApi.clear()
        MokoSupport.clear()
        // The bracelet's connection is dropped so the next test scans and connects anew.
        MokoSupport.getInstance().disConnectBle()
        for ((cls, field) in listOf(PhoneStepTracker::class.java to "ourInstance",
                GoogleFitApiStepTracker::class.java to "ourInstance", ServerConnectedTracker::class.java to "pendingHandler")) {
            // Nulling these static fields makes each tracker build a fresh instance on its next
            // use.
            cls.getDeclaredField(field).apply { isAccessible = true }.set(null, null)
        }
    }
}
