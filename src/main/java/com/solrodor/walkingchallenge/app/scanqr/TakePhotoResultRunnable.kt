/*
 * Takes a decoded QR string through the fragment's qrCodeProcessed, reaching the fragment via the
 * detection and task chain, and reports any failure.
 */
package com.solrodor.walkingchallenge.app.scanqr

import android.util.Log

internal class TakePhotoResultRunnable(
    private val detectionCallback: TakePhotoDetectionCallback,
    private val qrCode: String
) :
    Runnable {
    override fun run() {
        val failed = detectionCallback.imageCallback.task.fragment.qrCodeProcessed(qrCode)

        // A null result means the code was handled; otherwise the message is logged with a reason
        // and passed to the task's fail callback.
        if (null != failed) {
            detectionCallback.imageCallback.task.fragment.logAnalytics("qr_code_fail", failed)
            Log.v(ScanQRActivityFragment.TAG, failed)

            detectionCallback.imageCallback.task.fail(failed)
        }
    }
}
