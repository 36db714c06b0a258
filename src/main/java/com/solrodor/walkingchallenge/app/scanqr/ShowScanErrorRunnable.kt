/*
 * Shows a scan error with the theme's scan title, or "Scan" when the theme has none. Nothing is
 * shown once the fragment is detached, because activity is then null.
 */
package com.solrodor.walkingchallenge.app.scanqr

import com.solrodor.helpers.Dialogs
import com.solrodor.services.ThemeService

/**
 * Shows a scan error in the fragment's error dialog (automatic scanning pauses while it is on screen).
 */
internal class ShowScanErrorRunnable(
    private val fragment: ScanQRActivityFragment,
    private val message: String
) : Runnable {
    override fun run() {
        val activity = fragment.activity ?: return
        val title = ThemeService(activity).currentTheme?.scanTitle ?: "Scan"
        val dialog = Dialogs.ErrorDialog().setErrorMessage(title, message, false)
        // Stored on the fragment before it is shown, so ScanCycle's isAdded check can see it and
        // skip photos until it is dismissed.
        fragment.errorDialog = dialog
        dialog.show(activity.supportFragmentManager, "SCAN_ERROR")
    }
}
