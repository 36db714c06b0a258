/*
 * A stateless singleton, so the same instance can be set on every CameraKitView, as
 * SocialScanActivity does. It changes no scanning state.
 */
package com.solrodor.walkingchallenge.app.scanqr

import android.util.Log
import com.camerakit.CameraKitView

/**
 * Camera errors are logged; scanning goes on with the next cycle.
 */
internal object ScanQRErrorListener : CameraKitView.ErrorListener {
    override fun onError(view: CameraKitView, error: CameraKitView.CameraException) {
        Log.e(ScanQRActivityFragment.TAG, "Camera error", error)
    }
}
