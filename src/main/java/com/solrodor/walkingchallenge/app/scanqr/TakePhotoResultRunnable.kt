package com.solrodor.walkingchallenge.app.scanqr

import android.util.Log

internal class TakePhotoResultRunnable(
    private val parent: TakePhotoInner,
    private val qrCode: String
) :
    Runnable {
    override fun run() {
        // A null result means the code was handled; a message means the scan failed.
        var failed = parent.parent.parent.parent.qrCodeProcessed(qrCode)

        if (null != failed) {
            parent.parent.parent.parent.logAnalytics("qr_code_fail", failed)
            Log.v(ScanQRActivityFragment.TAG, failed)

            // The message is logged with the mode, then passed to the fail callback.
            parent.parent.parent.fail(failed)
        }
    }
}
