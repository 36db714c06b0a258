/*
 * Turns step counter events into per-minute StepTrackerSteps kept in memory. connect registers
 * this object as the sensor listener. onSensorChanged works out the steps since the saved counter
 * and adds them to the current minute's sample. startReadPedometerHistory hands a copy of the kept
 * minutes to the delegate. One instance is shared through getInstance, and samples is locked
 * because sensor events, history reads and reset can run on different threads.
 */
package com.solrodor.devices

import android.app.Activity
import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import com.solrodor.model.StepTrackerSteps
import com.solrodor.walkingchallenge.app.R
import java.util.Date

/**
 * The phone's own step counter sensor. The sensor reports the steps counted since boot; each
 * reading adds the steps since the previous one to the minute it falls in. The last reading is
 * kept in shared preferences so that steps walked while the app was not running are counted at
 * the next reading.
 */
class PhoneStepTracker private constructor(private val context: Context) : StepTracker, ConnectedDevice, SensorEventListener {
    override var delegate: StepTrackerDelegate? = null
    private var listening = false
    private var timeLastSeen: Date? = null
    /**
     * Kept in time order with at most one sample per minute, because each reading compares only
     * with the last sample.
     */
    private val samples = ArrayList<StepTrackerSteps>()

    private val preferences
        get() = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)

    override fun getName() = NAME

    override fun getAddress() = ""

    override fun getProximity() = 0

    override fun getTimeLastSeen() = timeLastSeen

    override fun isConnected() = listening

    override fun connect(handler: DeviceConnectionHandler?) {
        if (!listening) {
            val sensorManager = context.getSystemService(Context.SENSOR_SERVICE) as SensorManager
            val sensor = sensorManager.getDefaultSensor(Sensor.TYPE_STEP_COUNTER)
            if (sensor != null) {
                // listening takes the result of the registration, so a refused registration leaves
                // the tracker unconnected.
                listening = sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_NORMAL)
            }
        }
        // Without a sensor the tracker never connects and the handler is not called.
        if (listening) handler?.onComplete(this)
    }

    override fun disconnect() {
        // Removes this listener from every sensor it was registered for.
        if (listening) {
            (context.getSystemService(Context.SENSOR_SERVICE) as SensorManager).unregisterListener(this)
            listening = false
        }
    }

    override fun onSensorChanged(event: SensorEvent) {
        val counter = event.values[0].toLong()
        val now = Date()
        timeLastSeen = now
        val last = preferences.getLong(LAST_COUNTER, -1)
        val lastTime = preferences.getLong(LAST_TIME, now.time)
        // The new counter is saved before any check, so each reading becomes the base for the
        // next, even when it adds no steps.
        preferences.edit().putLong(LAST_COUNTER, counter).putLong(LAST_TIME, now.time).apply()
        // The first reading only sets the base; a counter below the last one means the phone restarted.
        if (last < 0) return
        // For example, last 5000 and counter 5120 add 120 steps; after a restart, last 5000 and
        // counter 30 add the 30 steps counted since boot.
        val steps = (if (counter >= last) counter - last else counter).toInt()
        if (steps == 0) return
        // Rounds down to the start of the minute: a reading at 12:03:42 goes to the 12:03:00
        // sample.
        val minute = Date(now.time - now.time % MINUTE)
        synchronized(samples) {
            val sample = samples.lastOrNull()
            if (sample != null && sample.date == minute) {
                sample.count += steps
            } else {
                val s = StepTrackerSteps()
                s.date = minute
                s.count = steps
                samples.add(s)
            }
            val current = samples.last()
            // Adds the seconds since the later of the previous reading and the minute's start,
            // capped at 60. A previous reading at 12:02:50 and now 12:03:20 adds 20; a reading at
            // 12:03:50 then adds 30, giving 50.
            current.duration = Math.min(60, current.duration + ((now.time - Math.max(lastTime, minute.time)) / 1000).toInt())
        }
    }

    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {}

    override fun providesIntradaySteps() = true

    /**
     * Hands over the minutes counted from the minute of fromDate on and forgets the earlier ones.
     * The last reading date is the end of the last minute handed over, or fromDate when there is
     * none.
     */
    override fun startReadPedometerHistory(fromDate: Date) {
        delegate?.historyStepsProgress(this, 0.0, 0)
        // Rounded down to its minute, so a fromDate of 12:03:42 keeps the 12:03:00 sample.
        val from = fromDate.time - fromDate.time % MINUTE
        val steps: List<StepTrackerSteps>
        synchronized(samples) {
            // Samples from that minute on stay, so a later read with an equal or earlier fromDate
            // hands them over again.
            samples.removeAll { it.date.time < from }
            steps = ArrayList(samples)
        }
        // A last sample at 12:05:00 gives a reading date of 12:06:00.
        val last = steps.lastOrNull()?.let { Date(it.date.time + MINUTE) } ?: fromDate
        delegate?.historyStepsProgress(this, 1.0, steps.sumOf { it.count })
        delegate?.historyStepsExtracted(this, steps, last)
    }

    override fun stopReadPedometer() {}

    override fun buzzer(on: Boolean) {}

    /**
     * Clears only the samples; the saved counter stays, so the next reading still counts from the
     * last one.
     */
    override fun reset() {
        synchronized(samples) { samples.clear() }
    }

    companion object {
        const val NAME = "Phone"
        val ICON = R.drawable.phone_tracker
        private const val PREFERENCES = "PhoneStepTracker"
        private const val LAST_COUNTER = "lastCounter"
        private const val LAST_TIME = "lastTime"
        private const val MINUTE = 60_000L

        private var ourInstance: PhoneStepTracker? = null

        /** The single instance, pointed at the application context. */
        @JvmStatic
        fun getInstance(activity: Activity?): PhoneStepTracker {
            // The activity is needed only on the first call, because later calls return the stored
            // instance; the application context keeps the instance from holding the activity.
            val instance = ourInstance ?: PhoneStepTracker(activity!!.applicationContext)
            ourInstance = instance
            return instance
        }

        /**
         * True only when the phone has a step counter sensor.
         */
        fun isAvailable(ctx: Context): Boolean {
            val sensorManager = ctx.getSystemService(Context.SENSOR_SERVICE) as SensorManager?
            return sensorManager?.getDefaultSensor(Sensor.TYPE_STEP_COUNTER) != null
        }
    }
}
