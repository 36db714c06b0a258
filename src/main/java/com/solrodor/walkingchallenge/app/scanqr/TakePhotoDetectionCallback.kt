/*
 * Last step of a photo scan, called by the fragment's getQRCodeDetails with the detector's result.
 * The progress bar is set to 100 in every case. A found code is posted to the UI thread together
 * with this callback, which is how the runnable reaches the task and its fail callback.
 */
package com.solrodor.walkingchallenge.app.scanqr

import android.util.Log

/**
 * Completion of the QR code detection: a found code is processed on the UI thread by TakePhotoResultRunnable; a
 * photo without a code only completes the progress bar.
 */
internal class TakePhotoDetectionCallback(internal val imageCallback: TakePhotoImageCallback) : (String?) -> Unit {
    override fun invoke(qrCode: String?) {
        val fragment = imageCallback.task.fragment
        fragment.progress.progress = 100

        if (qrCode == null) {
            Log.v(ScanQRActivityFragment.TAG, "No QR code in the photo")
            return
        }

        // Nothing is posted when the fragment is detached, so the code is dropped.
        fragment.activity?.runOnUiThread(TakePhotoResultRunnable(this, qrCode))
    }
}
