/*
 * Base class for service tests, run on Robolectric's SQLite against the backend. Before each test,
 * one event JSON is put on the backend and also parsed locally, so both sides hold the same event
 * 4001, which has been running since one day ago. Services report through an Outcome delegate, and
 * await runs the main looper until that delegate or another condition reports an end. register and
 * ticketCode build on this to give tests a user or a stored ticket code.
 */
package com.solrodor.walkingchallenge.app.services

import android.content.Context
import android.os.Looper
import com.solrodor.model.Event
import com.solrodor.model.TicketCode
import com.solrodor.model.rest.RestModel
import com.solrodor.services.AbstractService
import com.solrodor.services.EventService
import com.solrodor.services.ServiceDelegate
import com.solrodor.services.ticket.TicketService
import com.solrodor.services.user.UserService
import com.solrodor.model.User
import com.solrodor.model.ModelManager
import com.solrodor.walkingchallenge.app.AppTestBase
import com.solrodor.walkingchallenge.app.Timing
import org.junit.Before
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.Date

/** Services under test run against Robolectric's SQLite and the stub backend, with an event running since yesterday. */
abstract class ServiceTestBase : AppTestBase() {
    val ctx: Context get() = RuntimeEnvironment.getApplication()
    /**
     * Set in runningEvent before each test.
     */
    lateinit var event: Event

    /** What a service tells its delegate. */
    class Outcome : ServiceDelegate {
        @Volatile var finished = 0
        @Volatile var failure: String? = null
        /**
         * A thread-safe list, since progress may be reported from background work.
         */
        val progress = java.util.concurrent.CopyOnWriteArrayList<Int>()
        /**
         * True once the service either finished or failed.
         */
        val ended get() = finished > 0 || failure != null
        override fun serviceProgress(service: AbstractService, percent: Int) { progress.add(percent) }
        override fun serviceFinished(service: AbstractService) { finished++ }
        override fun serviceFailed(service: AbstractService, message: String) { failure = message }
    }

    @Before
    fun runningEvent() {
        Timing.awayFromMidnight() // the tests speak of today and earlier days
        // startTime is in epoch milliseconds, one DAY before now.
        val json = """{"id":4001,"name":"test-walk","title":"Test Walk","startTime":${System.currentTimeMillis() - DAY}}"""
        backend.putEvent(json)
        event = RestModel.GSON.fromJson(json, Event::class.java)
        EventService(ctx).makeCurrent(event)
    }

    /** Lets the backend's answers (main looper) and the services' background work run until [done]. */
    fun await(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 60000
        while (!done()) {
            // check throws IllegalStateException after 60 s without done.
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idle()
            // The short sleep gives background threads time to progress between looper runs.
            Thread.sleep(10)
        }
    }

    /** Registers a user through UserService in the current event; the backend's verdict is returned. */
    fun register(email: String = "ann@example.org", activationCode: String? = null): Outcome {
        val outcome = Outcome()
        val service = UserService(ctx)
        service.serviceDelegate = outcome
        service.registerUser(User().apply {
            this.email = email
            password = "secret1"
            passwordConfirmation = "secret1"
            nickName = email.substringBefore('@')
        }, activationCode)
        await { outcome.ended }
        return outcome
    }

    /** Stores a ticket code of the current event as the seeder would, from backend JSON fields. */
    fun ticketCode(code: String, fields: String): TicketCode {
        // The id is the code's hash masked to 0–65535. fields is spliced in as further JSON
        // members, so it must not start with a comma.
        val json = """{"id":${code.hashCode() and 0xffff},"code":"$code","name":"$code","event":{"id":${event.id}},$fields}"""
        ModelManager.getInstance(ctx).model.ticketCodeDao.create(RestModel.GSON.fromJson(json, TicketCode::class.java))
        // The code is read back through TicketService; the !! throws if it was not stored.
        return TicketService(ctx).findTicketCodeByCode(code)!!
    }

    companion object {
        const val HOUR = 3600_000L
        const val DAY = 24 * HOUR
        /**
         * A Date the given number of milliseconds before now, such as ago(DAY) for this time
         * yesterday.
         */
        fun ago(millis: Long) = Date(System.currentTimeMillis() - millis)
    }
}
