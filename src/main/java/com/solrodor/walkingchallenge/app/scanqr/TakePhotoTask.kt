/*
 * First link of the photo scan chain. TakePhotoImageCallback holds this task and
 * TakePhotoDetectionCallback holds the image callback, so every later step reaches the fragment
 * and fail through these references.
 */
package com.solrodor.walkingchallenge.app.scanqr

/**
 * Run off the main thread by ScanQRActivityFragment.takePhoto: captures one photo with the fragment's camera. Does
 * nothing when the fragment has no camera (text input themes, or after onDestroy). fail receives the message of a
 * code that was found but not accepted.
 */
internal class TakePhotoTask(
    internal val fragment: ScanQRActivityFragment,
    internal val fail: (String) -> Unit
) : Runnable {
    override fun run() {
        fragment.cameraKitView?.captureImage(TakePhotoImageCallback(this))
    }
}
