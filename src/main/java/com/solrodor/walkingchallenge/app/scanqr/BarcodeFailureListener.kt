/*
 * Bridges a detection Task's failure callback to a plain completion lambda and logs the exception
 * under the scan fragment's tag. SocialScanActivity passes its connect function as the completion.
 */
package com.solrodor.walkingchallenge.app.scanqr

import android.util.Log
import com.google.android.gms.tasks.OnFailureListener

/**
 * A failed detection counts as a photo without a code: completion gets null.
 */
internal class BarcodeFailureListener(private val completion: (String?) -> Unit) : OnFailureListener {
    override fun onFailure(e: Exception) {
        Log.w(ScanQRActivityFragment.TAG, "Barcode detection failed", e)
        completion(null)
    }
}
