/*
 * Syncs the active tracker: extractStepHistory picks a start time, installs a StepTrackerDelegate
 * and starts the read. That delegate maps read progress onto service progress and, once the
 * samples arrive, hands them to persist and then to recordLastSync. Battery and clock calls act on
 * the same active device. Outcomes reach the caller only through delegate.
 */
package com.solrodor.services.sparkband

import android.util.Log
import com.solrodor.devices.BLEDevice
import com.solrodor.devices.BatteryPowered
import com.solrodor.devices.DeviceManager
import com.solrodor.devices.StepTracker
import com.solrodor.devices.StepTrackerDelegate
import com.solrodor.model.StepTrackerSteps
import com.solrodor.services.AbstractService
import com.solrodor.services.device.DeviceService
import com.solrodor.services.stepsblock.StepsBlockService
import com.solrodor.services.user.UserService
import com.solrodor.walkingchallenge.app.BluetoothActivity
import java.sql.SQLException
import java.util.Date

/**
 * Works with the active tracker: reads its step history into steps blocks, reads its battery and
 * sets its clock. The activity must be non-null.
 *
 * Progress reported while extracting: 30 when the read starts, up to 80 as the tracker reads, 90
 * while the steps are stored; then finished, or failed with a message.
 */
class StepTrackerService(private val activity: BluetoothActivity?) : AbstractService(activity!!) {

    /**
     * A getter, so each access asks DeviceManager again and sees a tracker switched in between.
     */
    private val activeDevice
        get() = DeviceManager.getInstance(activity!!).active

    /**
     * Reads the active tracker's history from the start of the last stored tracker block (boosts,
     * of duration -1, left out; with none stored, from when the tracker was paired) and stores it,
     * first-day steps split fairly.
     */
    fun extractStepHistory() {
        // Fails before any progress report.
        val tracker = activeDevice as? StepTracker
        if (tracker == null) {
            delegate?.serviceFailed(this, "No tracker connected")
            return
        }
        val stepsBlockService = StepsBlockService(activity!!)
        val from = try {
            // Newest start first, limited to duration of at least 0 so boosts are skipped. A
            // failed query falls back just like an empty table, and with no paired device or no
            // createdAt the read starts now.
            model.stepsBlockDao.queryBuilder().orderBy("start", false).where().ge("duration", 0).queryForFirst()?.start
        } catch (e: SQLException) {
            Log.e(TAG, "last steps block query failed", e)
            null
        } ?: DeviceService(activity).pairedDevice?.createdAt ?: Date()
        Log.v(TAG, "extracting step history from $from")

        // Installed before the read starts, so no callback arrives while no delegate is set.
        tracker.delegate = object : StepTrackerDelegate {
            override fun historyStepsProgress(tracker: StepTracker, progress: Double, stepCount: Int) {
                // Maps the tracker's 0..1 onto 30..80, clamping outliers: 0.5 gives 30 + 25 = 55,
                // and 1.4 gives 80.
                delegate?.serviceProgress(this@StepTrackerService, 30 + (50 * progress.coerceIn(0.0, 1.0)).toInt())
            }

            override fun historyStepsExtracted(tracker: StepTracker, steps: List<StepTrackerSteps>, lastReadingDate: Date?) {
                // Cleared first, so later callbacks from the tracker no longer reach this service.
                tracker.delegate = null
                if (lastReadingDate == null) {
                    delegate?.serviceFailed(this@StepTrackerService, "The tracker's steps could not be read")
                    return
                }
                delegate?.serviceProgress(this@StepTrackerService, 90)
                if (persist(stepsBlockService, steps)) {
                    // Recorded only after the store succeeds, so a failed store leaves lastSync as
                    // it was.
                    recordLastSync()
                    delegate?.serviceFinished(this@StepTrackerService)
                } else {
                    delegate?.serviceFailed(this@StepTrackerService, "The steps could not be stored")
                }
            }
        }
        delegate?.serviceProgress(this, 30)
        tracker.startReadPedometerHistory(from)
    }

    /** Stores every sample in one transaction; false when nothing could be stored. */
    private fun persist(stepsBlockService: StepsBlockService, steps: List<StepTrackerSteps>): Boolean {
        // No samples counts as success, so the sync is still recorded.
        if (steps.isEmpty()) return true
        // Every block is tied to the current attendance; without one nothing is written and the
        // sync fails.
        val attendance = UserService(activity!!).currentAttendance ?: return false
        val db = model.writableDatabase
        db.beginTransaction()
        try {
            for (step in steps) {
                stepsBlockService.persistStepsBlockFairly(step.date, step.count, step.duration, false, attendance)
            }
            // Marked successful only after the whole loop; if a store throws, endTransaction in
            // finally rolls back the samples already written.
            db.setTransactionSuccessful()
            return true
        } catch (e: SQLException) {
            Log.e(TAG, "steps could not be stored", e)
            return false
        } finally {
            db.endTransaction()
        }
    }

    private fun recordLastSync() {
        val device = DeviceService(activity).pairedDevice ?: return
        device.lastSync = Date()
        try {
            model.deviceDao.update(device)
        } catch (e: SQLException) {
            // Only logged: the caller is still told the sync finished.
            Log.e(TAG, "last sync not stored", e)
        }
    }

    /**
     * Reads the active tracker's battery, when it has one, stores the level with the paired device
     * and reports finished, so that the delegate presents the new level.
     */
    fun extractBatteryStatus() {
        // A tracker without a battery gets no reply at all, neither finished nor failed.
        val tracker = activeDevice as? BatteryPowered ?: return
        tracker.readBatteryLevel { percent ->
            val device = DeviceService(activity).pairedDevice ?: return@readBatteryLevel
            // Reached only with a paired device, else the reading is dropped without a report;
            // this below is the service, as the callback is a lambda.
            device.batteryPercent = percent
            device.lastBatteryUpdate = Date()
            try {
                model.deviceDao.update(device)
                delegate?.serviceFinished(this)
            } catch (e: SQLException) {
                Log.e(TAG, "battery level not stored", e)
                delegate?.serviceFailed(this, "The battery level could not be stored")
            }
        }
    }

    /** Sets the active tracker's clock to the phone's, for trackers that keep one. */
    fun synchronizeTime() {
        (activeDevice as? BLEDevice)?.synchronizeTime()
    }

    companion object {
        private val TAG = StepTrackerService::class.java.simpleName
    }
}
