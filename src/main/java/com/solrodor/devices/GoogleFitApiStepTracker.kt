package com.solrodor.devices

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.IntentSender
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.os.Vibrator
import android.util.Log

import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.api.GoogleApiClient
import com.google.android.gms.common.api.Scope
import com.google.android.gms.fitness.Fitness
import com.google.android.gms.fitness.data.DataType
import com.google.android.gms.fitness.data.Device
import com.google.android.gms.fitness.data.Field
import com.google.android.gms.fitness.request.DataReadRequest
import com.solrodor.helpers.DateHelpers
import com.solrodor.helpers.Dialogs.DialogDelegate
import com.solrodor.helpers.Dialogs.OkDialog
import com.solrodor.helpers.ImageHelper
import com.solrodor.model.StepTrackerSteps
import com.solrodor.services.device.DeviceService

import java.util.ArrayList
import java.util.Calendar
import java.util.Date
import java.util.concurrent.TimeUnit

/**
 * Controller for the Google Fit API module
 *
 *
 * this is the unit the phone communicates with the google step api.
 *
 */
class GoogleFitApiStepTracker private constructor(var context: Activity) : StepTracker,
        ConnectedDevice, GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

    private var deviceIsConnected = false
    private var connectionHandler: DeviceConnectionHandler? = null
    private var apiClient: GoogleApiClient? = null
    /**
     * Set once when the singleton is built and never refreshed afterwards.
     */
    private val timeLastSeen = Date()
    /**
     * Lazy, so this is read from whichever activity `context` holds at first use. It is kept even
     * after init swaps `context` later.
     */
    private val localDevice: Device by lazy { Device.getLocalDevice(context) }

    override var delegate: StepTrackerDelegate? = null

    private fun isLocalDevice(device: Device?): Boolean {
        // A null device is never local. Only manufacturer, model and type are compared, so another
        // unit of the same model and type also matches.
        return device != null && device.manufacturer == localDevice.manufacturer && device.model == localDevice.model && device.type == localDevice.type
    }

    /**
     * determine the lookback date for querying google fit
     *
     * the user may pass in a requested date to start looking from, but
     * we want to pick the most restrictive of these given parameters:
     * 1. fromDate - subtract out 2 days
     * 2. the device created_at date
     *
     *
     *
     * @param fromDate the date the user wants to start the query from
     * @return the date google fit should query from
     */
    private fun determineLookbackDate(fromDate: Date): Date {
        val deviceService = DeviceService(context)
        // LOOKBACK_INTERVAL is negative, so adding it moves fromDate back two days. For example,
        // fromDate at noon on the 10th gives noon on the 8th, and a pairing date on the 9th then
        // wins.
        var lookbackDate = DateHelpers.addMilliSeconds(fromDate, LOOKBACK_INTERVAL)
        val pairedDevice = deviceService.pairedDevice

        pairedDevice?.createdAt?.let { pairDate ->
            Log.v(TAG, "Google fit device pairing date: $pairDate")
            if (lookbackDate < pairDate) lookbackDate = pairDate      // take the later date here
        }

        Log.d(TAG, "Querying google fit step source from date: $lookbackDate")
        return lookbackDate
    }

    override fun getTimeLastSeen(): Date? = timeLastSeen


    override fun getProximity(): Int = 0


    override fun toString(): String = getName()


    override fun hashCode(): Int = getName().hashCode()

    override fun providesIntradaySteps(): Boolean {
        return true
    }

    override fun connect(handler: DeviceConnectionHandler?) {
        Log.v(TAG, "Connect")

        // For Android 10+ devices, ensure activity tracking permission has been granted
        // If the user did not grant permission the app will ask here
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && ContextCompat.checkSelfPermission(context, Manifest.permission.ACTIVITY_RECOGNITION) != PackageManager.PERMISSION_GRANTED) {
            Log.e(TAG, "Permission not granted")
            // Returns before storing the handler or building a client. connect must be called
            // again once the permission is granted.
            ActivityCompat.requestPermissions(context, arrayOf(Manifest.permission.ACTIVITY_RECOGNITION), 123)

            // setting up the device is abandoned for now
            return
        }

        // store off this connection handler to be called on api success or failure

        if (handler != null) {
            // A null handler keeps the one stored by an earlier connect.
            connectionHandler = handler
        }

        // Stays false until onConnected runs for the new client, so isConnected reports false
        // while connecting.
        deviceIsConnected = false

        Log.v(TAG, "Creating new API client")
        // An earlier client, connected or still connecting, is released before it is replaced.
        apiClient?.disconnect()
        apiClient = GoogleApiClient.Builder(context)
                .addApi(Fitness.RECORDING_API)
                .addApi(Fitness.HISTORY_API)
                .addScope(Scope("https://www.googleapis.com/auth/fitness.activity.write"))
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .build()

        Log.v(TAG, "Calling API client connect")
        apiClient?.connect()
    }

    override fun getAddress(): String = ""


    override fun getName(): String = GoogleFitApiStepTracker.name

    override fun disconnect() {
        Log.v(TAG, "Disconnect")

        // The flag is set only by onConnected, so a client that never finished connecting is not
        // disconnected here.
        if (deviceIsConnected) {
            apiClient?.disconnect()
            deviceIsConnected = false
        }
    }


    override fun isConnected(): Boolean {
        Log.v(TAG, "IsConnected = $deviceIsConnected")
        return deviceIsConnected
    }

    override fun reset() {

    }

    override fun startReadPedometerHistory(fromDate: Date) {
        val cal = Calendar.getInstance()
        val now = Date()
        cal.time = now
        val endTime = cal.timeInMillis
        val lookBackDate = determineLookbackDate(fromDate)
        cal.time = lookBackDate


        val startTime = cal.timeInMillis

        Log.v(TAG, "Start Time $startTime")
        Log.v(TAG, "End Time $endTime")

        // The lookback date is now or later, for example a pairing date in the future. This is
        // reported exactly like a failed query: an empty list and a null last-reading date.
        if (startTime >= endTime) {
            Log.d(TAG, "Zero interval detected")
            delegate?.historyStepsExtracted(this, ArrayList(), null)
            return
        }
        // Progress jumps straight from 0 to 1 before the query is sent. No intermediate progress
        // is reported.
        delegate?.historyStepsProgress(this, 0.0, 0)
        delegate?.historyStepsProgress(this, 1.0, 0)

        val readRequest = DataReadRequest.Builder()
                .read(DataType.TYPE_STEP_COUNT_DELTA)
                .setTimeRange(startTime, endTime, TimeUnit.MILLISECONDS)
                .build()

        // The callback waits at most 30 seconds. A timed-out read arrives with a non-success
        // status and takes the else branch.
        Fitness.HistoryApi.readData(apiClient, readRequest).setResultCallback({ dataReadResult ->
            val status = dataReadResult.status
            if (status.isSuccess) {
                val dataSet = dataReadResult.getDataSet(DataType.TYPE_STEP_COUNT_DELTA)

                val blocks = ArrayList<StepTrackerSteps>()
                // Starts at fromDate, not at the lookback date. If every point is skipped or none
                // arrive, fromDate is handed back unchanged.
                var lastReadingDate = fromDate
                Device.getLocalDevice(context)

                Log.v(TAG, "Received dataSet points: ${dataSet.dataPoints.size}, source: ${dataSet.dataSource.streamIdentifier}, type: ${dataSet.dataType}")

                for (point in dataSet.dataPoints) {
                    Log.v(TAG, "Received datapoint source: ${point.originalDataSource.streamIdentifier}")

                    // ignore manually added data
                    if (point.originalDataSource.streamName == "user_input") {
                        Log.v(TAG, "Ignoring manually added data")
                        continue
                    }

                    val steps = StepTrackerSteps()
                    steps.date = Date(point.getStartTime(TimeUnit.MILLISECONDS))
                    steps.count = point.getValue(Field.FIELD_STEPS).asInt()
                    // Both ends are truncated to whole seconds before subtracting. For example, 0
                    // ms to 60,999 ms gives 60.
                    steps.duration = (point.getEndTime(TimeUnit.SECONDS) - point.getStartTime(TimeUnit.SECONDS)).toInt()
                    blocks.add(steps)
                    Log.v(TAG, "block = ${steps.date}/${steps.count}")
                    // Holds the end time of the last kept point in iteration order.
                    lastReadingDate = Date(point.getEndTime(TimeUnit.MILLISECONDS))
                }

                // This count includes the manually added points that were skipped above.
                Log.d(TAG, "Received ${dataSet.dataPoints.size} data points from google fit history")
                delegate?.historyStepsExtracted(this, blocks, lastReadingDate)
            } else {
                Log.d(TAG, "Google fit history query failed with status: ${dataReadResult.status}")
                delegate?.historyStepsExtracted(this, ArrayList(), null)
            }
        }, 30, TimeUnit.SECONDS)
    }

    override fun stopReadPedometer() {

    }

    override fun buzzer(on: Boolean) {
        val vibrator = context.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
        if (on) vibrator.vibrate(500) else vibrator.cancel()
    }

    /**
     * handle connection created callback from google api
     *
     * once the connection has been created the app will subscribe
     * to step count data and notify the stored connection handler
     *
     *
     * @param bundle
     */
    override fun onConnected(bundle: Bundle?) {
        Log.d(TAG, "Connection success callback")

        // The subscribe result is not awaited, so the connection is reported complete at once.
        Fitness.RecordingApi.subscribe(apiClient, DataType.TYPE_STEP_COUNT_DELTA)

        deviceIsConnected = true
        connectionHandler?.onComplete(this)
    }

    /**
     * handle connections suspended google fit callback
     *
     * display an error is this situation occurs for the user
     *
     * @param cause
     */
    override fun onConnectionSuspended(cause: Int) {
        Log.d(TAG, "Connection suspended callback")

        try {
            // Display the error, dont attempt a reconnect
            val okDialog = OkDialog()
            okDialog.setMessage("Google Fit Connection Issue",
                    if (cause == GoogleApiClient.ConnectionCallbacks.CAUSE_NETWORK_LOST) "Network Lost" else "Service Disconnected")

            // The context must be an AppCompatActivity. Only IllegalStateException is caught here,
            // which covers showing a dialog after state has been saved.
            val fm = (context as AppCompatActivity).supportFragmentManager
            okDialog.show(fm, "CONNECTION_SUSPENDED")
        } catch (e: IllegalStateException) {
            Log.w(TAG, "Could not show dialog", e)
        }

    }

    /**
     * handle google fit connection failure here
     *
     * in this case we will first try to resolve the issue by activating another
     * activity for resolution.  if that does not exist then we have to give up
     * and display an error.  finally, If we get an error during he resolve attempt we
     * will try the resolve again by issuing another connect
     *
     * @param result the result returned from google 'play' service
     */
    override fun onConnectionFailed(result: ConnectionResult) {
        Log.d(TAG, "Connection failed callback: ${result.errorCode}  $result")

        if (result.hasResolution()) {
            try {
                // The outcome comes back to the activity under REQUEST_CODE. Nothing in this class
                // reconnects after a resolution.
                result.startResolutionForResult(context, REQUEST_CODE)
            } catch (e: IntentSender.SendIntentException) {
                val okDialog = OkDialog()
                okDialog.setMessage("Google Fit Connection Issue", e.message)
                okDialog.delegate = object : DialogDelegate {
                    override fun onOk() {
                        // Retries with the same client instance. Cancel leaves the tracker
                        // disconnected and the handler is not notified.
                        apiClient?.connect()
                    }

                    override fun onCancel() {
                    }

                }
                val fm = (context as AppCompatActivity).supportFragmentManager
                okDialog.show(fm, "CONNECTION_ISSUE")
            }

        } else {
            // Display the error, attempt a reconnect
            val okDialog = OkDialog()
            okDialog.setMessage("Google Fit Connection Issue", result.errorMessage)
            okDialog.delegate = object : DialogDelegate {
                override fun onOk() {
                    // Retries with the same client. Cancel leaves deviceIsConnected false and the
                    // stored handler is not called.
                    apiClient?.connect()
                }

                override fun onCancel() {
                }

            }

            val fm = (context as AppCompatActivity).supportFragmentManager
            okDialog.show(fm, "NO_RESOLUTION")
        }

    }

    protected fun finalize() {
    }

    companion object {

        // Google API client info
        private const val CLIENT_ID = "YOUR_CLIENT_ID"
        private const val API_KEY = "YOUR_API_KEY"

        const val REQUEST_CODE = 9256                                       // api access request number

        /**
         * -2 × 86,400,000 ms = -172,800,000 ms. The sign is what makes the addition in
         * determineLookbackDate go backwards.
         */
        private val LOOKBACK_INTERVAL = -2L * 24 * 60 * 60 * 1000   // the lookback interval used for google fit (2 days)

        private val TAG = GoogleFitApiStepTracker::class.java.simpleName

        const val name = "Google Fit"

        private val ICON = ImageHelper.getResId("google_fit_logo")


        /******** singleton stuff herein *****/

        private var ourInstance: GoogleFitApiStepTracker? = null


        val isAvailable: Boolean
            get() = true


        @JvmStatic
        fun getInstance(context: Activity): GoogleFitApiStepTracker? {
            // init always leaves ourInstance set, so the nullable result is in practice never
            // null.
            GoogleFitApiStepTracker.init(context)
            return ourInstance
        }

        fun init(context: Activity) {

            // There is only one instance. Later calls only point it at the newest activity, and
            // the connection state and handler carry over.
            if (ourInstance == null) {
                ourInstance = GoogleFitApiStepTracker(context)
            } else {
                ourInstance?.context = context
            }
        }

        fun `is`(name: String): Boolean {
            // Matches the same string that getName returns.
            return GoogleFitApiStepTracker.name == name
        }


        fun getICON(): Int {
            return ICON
        }
    }
}
