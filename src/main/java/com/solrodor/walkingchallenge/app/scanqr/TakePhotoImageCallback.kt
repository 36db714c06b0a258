/*
 * Middle step of a photo scan. The progress bar goes to 50 when the photo arrives, and to 100 when
 * the photo cannot be decoded, in which case detection never runs. It keeps the task so that later
 * steps can reach the fragment and fail.
 */
package com.solrodor.walkingchallenge.app.scanqr

import android.graphics.BitmapFactory
import android.util.Log
import com.camerakit.CameraKitView

/**
 * Receives the captured photo, decodes it and hands the bitmap to the fragment's QR code detection; the result
 * goes to TakePhotoDetectionCallback.
 */
internal class TakePhotoImageCallback(internal val task: TakePhotoTask) : CameraKitView.ImageCallback {
    override fun onImage(view: CameraKitView, jpeg: ByteArray) {
        val fragment = task.fragment
        fragment.progress.progress = 50

        val bitmap = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.size)
        // decodeByteArray returns null for bytes it cannot read. Setting the bar to 100 here ends
        // the progress the same way a finished detection does.
        if (bitmap == null) {
            Log.w(ScanQRActivityFragment.TAG, "The photo could not be decoded")
            fragment.progress.progress = 100
            return
        }

        fragment.getQRCodeDetails(bitmap, TakePhotoDetectionCallback(this))
    }
}
