/*
 * Fits a tracker that only the backend talks to into the app's tracker interfaces. When paired,
 * connect completes at once. Otherwise it opens the connect page and parks the handler in the
 * shared pendingHandler, which callPendingConnectionHandler later completes. isPaired compares the
 * stored paired device's name with getName. History reading runs StepsBlockService and turns its
 * progress, success and failure into delegate calls, while connected and timeLastSeen are local
 * only.
 */
package com.solrodor.devices

import android.app.Activity
import android.content.Intent
import android.net.Uri
import com.solrodor.helpers.WebViewActivity
import com.solrodor.model.HekaBackend
import com.solrodor.model.StepTrackerSteps
import com.solrodor.services.AbstractService
import com.solrodor.services.ServiceDelegate
import com.solrodor.services.device.DeviceService
import com.solrodor.services.stepsblock.StepsBlockService
import com.solrodor.services.user.UserService
import java.util.Date

/**
 * A tracker whose steps reach the backend from the maker's cloud. Connecting the first time opens
 * the backend's connect page for the tracker kind (`<backend>/trackers/<kind>/connect`) in a
 * WebViewActivity started for REQUEST_CODE; the page ends at the success URL, the host activity
 * gets RESULT_OK and calls callPendingConnectionHandler. Once paired, connecting needs no page.
 * The step history is the steps blocks the backend holds and the app lacks.
 */
abstract class ServerConnectedTracker(protected val activity: Activity, private val kind: String) : ConnectedDevice, StepTracker {
    override var delegate: StepTrackerDelegate? = null
    private var connected = false
    private var timeLastSeen: Date? = null

    /** True when this kind of tracker is the one paired: the backend already has its authorization. */
    val isPaired: Boolean
        get() = DeviceService(activity).pairedDevice?.name == getName()

    override fun getAddress() = ""

    override fun getProximity() = 0

    override fun getTimeLastSeen() = timeLastSeen

    override fun isConnected() = connected

    override fun connect(handler: DeviceConnectionHandler?) {
        if (isPaired) {
            connected = true
            timeLastSeen = Date()
            handler?.onComplete(this)
            return
        }
        // pendingHandler lives in the companion and is shared by all instances, so a second
        // connect before the page ends replaces the first handler.
        pendingHandler = handler
        val backend = HekaBackend.DEFAULT.url
        val successUrl = "$backend/trackers/$kind/connected"
        // With backend B and kind "fitbit", the page is
        // B/trackers/fitbit/connect?uuid=…&success_url=B/trackers/fitbit/connected. The uuid is
        // the current attendance's, or empty when there is none.
        val connectUrl = Uri.parse("$backend/trackers/$kind/connect").buildUpon()
            .appendQueryParameter("uuid", UserService(activity).currentAttendance?.uuid ?: "")
            .appendQueryParameter("success_url", successUrl)
            .build().toString()
        val intent = Intent(activity, WebViewActivity::class.java)
        intent.putExtra("Title", "Connect ${getName()}")
        intent.putExtra("ContentUrl", connectUrl)
        intent.putExtra("SuccessUrl", successUrl)
        // The handler is not called here; it waits until callPendingConnectionHandler runs.
        activity.startActivityForResult(intent, REQUEST_CODE)
    }

    /** Completes a connect whose page reached the success URL. */
    fun callPendingConnectionHandler() {
        connected = true
        timeLastSeen = Date()
        // The handler is cleared before it is called, so it runs once, and a connect started from
        // inside it keeps its own pending handler.
        val handler = pendingHandler
        pendingHandler = null
        handler?.onComplete(this)
    }

    override fun disconnect() {
        // Clears only the local flag; the pairing stays, so the next connect completes without the
        // page.
        connected = false
    }

    override fun providesIntradaySteps() = false

    /**
     * The backend's blocks missing here are stored by StepsBlockService itself, with their
     * backend ids, so none are handed to the delegate; the reading date is null when the backend
     * could not be read.
     */
    override fun startReadPedometerHistory(fromDate: Date) {
        val stepsBlockService = StepsBlockService(activity)
        stepsBlockService.setServiceDelegate(object : ServiceDelegate {
            override fun serviceProgress(service: AbstractService, percent: Int) {
                // StepsBlockService's percent becomes a fraction (40 becomes 0.4), with no step
                // count, because the steps are not counted here.
                delegate?.historyStepsProgress(this@ServerConnectedTracker, percent / 100.0, 0)
            }

            override fun serviceFinished(service: AbstractService) {
                // timeLastSeen moves only when the backend read succeeds.
                timeLastSeen = Date()
                delegate?.historyStepsExtracted(this@ServerConnectedTracker, ArrayList<StepTrackerSteps>(), timeLastSeen)
            }

            override fun serviceFailed(service: AbstractService, message: String) {
                // The null date marks the read as failed, as the delegate contract describes.
                delegate?.historyStepsExtracted(this@ServerConnectedTracker, ArrayList<StepTrackerSteps>(), null)
            }
        })
        stepsBlockService.collectMissingStepsFromServer(fromDate)
    }

    override fun stopReadPedometer() {}

    override fun buzzer(on: Boolean) {}

    override fun reset() {}

    companion object {
        const val REQUEST_CODE = 5729

        /**
         * One connect page is open at a time; its handler is kept here so that whichever instance
         * the host activity holds can complete it.
         */
        private var pendingHandler: DeviceConnectionHandler? = null
    }
}
