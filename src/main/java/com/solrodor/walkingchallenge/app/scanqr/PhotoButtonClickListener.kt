/*
 * Connects the manual photo button to the fragment's takePhoto. Its fail callback shows the
 * refusal as a long Snackbar on the fragment's root view, while automatic scanning shows refusals
 * in the error dialog instead.
 */
package com.solrodor.walkingchallenge.app.scanqr

import android.view.View
import com.google.android.material.snackbar.Snackbar

/**
 * Manual mode: the photo button takes one photo; a code that is not accepted shows its message on the screen.
 */
internal class PhotoButtonClickListener(
    private val fragment: ScanQRActivityFragment,
    private val rootView: View
) : View.OnClickListener {
    override fun onClick(v: View) {
        fragment.takePhoto { message -> Snackbar.make(rootView, message, Snackbar.LENGTH_LONG).show() }
    }
}
