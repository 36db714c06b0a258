/*
 * Runs one step of the automatic scan loop that MyCameraListener drives. It always calls
 * scheduleNextScan, so the loop goes on whether this cycle took a photo or skipped it.
 */
package com.solrodor.walkingchallenge.app.scanqr

/**
 * One cycle of automatic scanning: takes a photo unless a result or error dialog is on screen (scan errors are
 * shown in the error dialog), then schedules the next cycle.
 */
internal class ScanCycle(private val listener: ScanQRActivityFragment.MyCameraListener) : () -> Unit {
    override fun invoke() {
        val fragment = listener.fragment

        // The != true test treats a dialog that was never created (null) like one that is not
        // added, so photos are taken before either dialog exists.
        if (fragment.okDialog?.isAdded != true && fragment.errorDialog?.isAdded != true) {
            fragment.takePhoto { message -> fragment.showScanError(message) }
        }

        listener.scheduleNextScan()
    }
}
