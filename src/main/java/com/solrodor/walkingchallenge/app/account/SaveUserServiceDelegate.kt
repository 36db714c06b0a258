/*
 * Given to the user service as its delegate during a save. Both outcomes close the progress dialog
 * before the callback runs, so the callback can open its own dialogs.
 */
package com.solrodor.walkingchallenge.app.account

import com.solrodor.helpers.Dialogs
import com.solrodor.services.AbstractService
import com.solrodor.services.ServiceDelegate

/**
 * Closes the progress dialog of a user save and hands the outcome to the form's callback.
 */
class SaveUserServiceDelegate(
    private val progress: Dialogs.Progress,
    private val callback: AccountSettingsActivity.SaveCallback
) : ServiceDelegate {

    /**
     * Percent updates are ignored.
     */
    override fun serviceProgress(service: AbstractService, percent: Int) {
    }

    override fun serviceFinished(service: AbstractService) {
        // dismissAllowingStateLoss closes the dialog even if the host has already saved its state.
        progress.dismissAllowingStateLoss()
        callback.success()
    }

    override fun serviceFailed(service: AbstractService, message: String) {
        progress.dismissAllowingStateLoss()
        callback.failure(message)
    }
}
