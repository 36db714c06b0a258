package com.solrodor.helpers

import android.util.Log
import androidx.fragment.app.FragmentActivity
import com.solrodor.devices.DeviceManager
import com.solrodor.model.ModelManager
import com.solrodor.services.UserProfileService
import com.solrodor.services.WebsocketService
import com.solrodor.services.device.DeviceService
import com.solrodor.services.stepsblock.StepsBlockService
import com.solrodor.services.ticket.TicketService
import com.solrodor.services.user.UserService
import com.solrodor.walkingchallenge.app.MyApp
import com.okta.appauth.android.OktaAppAuth
import com.twitter.sdk.android.core.TwitterCore

/**
 * Lightly encapsulates the session logic which should be shared between app "sign-out" interactions.
 *
 * @param activity - activity in which the event occurred. Needed to support fragment managers.
 */
class SessionManager(val activity: FragmentActivity) {

    /**
     * Determines if the user is logged in or not.
     *
     * @return `true` if there is a user account stored locally.
     */
    fun isLoggedIn() : Boolean {
        return UserService(MyApp.applicationContext()).currentUser != null
    }

    /**
     * Ends the session.
     */
    fun clearSession(completion: () -> Unit) {

        // All wiping runs inside the confirmation callback. If the user cancels the warning,
        // nothing is cleared and completion never runs.
        confirm {
            Log.d(TAG, "Logout action")

            // Wipe all traces of this session

            // Logout from twitter
            TwitterCore.getInstance().sessionManager.clearActiveSession()

            // Clear id of last device fully communicated or paired to
            DeviceManager.reset()

            // Destroy current user
            val context = MyApp.applicationContext()
            // Local records are deleted only after the unsynced-data check above. Anything listed
            // in the warning is gone once the user accepts it.
            UserService(context).deleteAll()
            UserProfileService(context).deleteAll()
            DeviceService(context).deleteAll()
            StepsBlockService(context).deleteAll()
            TicketService(context).deleteAllTicketCodes()
            TicketService(context).deleteAllTickets()

            // Refresh the rest model
            ModelManager.getInstance(context).refreshRestModel()

            // Clear all websocket messages, then close websocket
            WebsocketService.getInstance(context, activity.supportFragmentManager).deleteReceivedMessages()
            WebsocketService.reset()

            // Clear Okta authentication
            try {
                // A failure to get the Okta instance is swallowed so the rest of logout still
                // finishes and completion is still called.
                OktaAppAuth.getInstance(context).apply {
                    clearSession()
                    dispose()
                }
            } catch (ignored: IllegalArgumentException) {
                // Ignored
            }

            // Call completion
            completion()
        }
    }

    /**
     * Confirm that everything will be resolved/wiped if logging out
     *
     * @param [confirmed] - Code to execute if all synchronization is complete
     */
    private fun confirm(confirmed: () -> Unit) {

        // Add all conditions requiring attention
        val context = MyApp.applicationContext()
        // Each pending condition adds one line. For example, 12 unsynced steps and 3 unsynced
        // tickets give a two-line warning.
        var messages = arrayOf<String>()

        // Check if there are unsynched steps
        StepsBlockService(context).countSteps(false, true)?.let {
            // A null count or a count of zero adds no warning.
            if (it > 0) {
                messages += "You will lose $it unsynced steps"
            }
        }

        // Check if there are unsynched tickets
        TicketService(context).findUnsynchronizedTickets()?.let {
            if (it.size > 0) {
                messages += "You will lose ${it.size} unsynced tickets"
            }
        }

        // Check if there is an un-synced paired device (id 0 means not yet synced)
        val deviceService = DeviceService(context)
        deviceService.pairedDevice?.let {
            if (it.id == 0) {
                messages += "You will lose your unsynced tracker pairing to ${it.getName()}"
            }
        }

        // Open the dialog if there are messages
        if (messages.isNotEmpty()) {
            val dialog = Dialogs.ErrorDialog()
            dialog.setErrorMessage("Are you sure?", messages.joinToString("\n"), true)
            dialog.delegate = object : Dialogs.DialogDelegate {
                override fun onOk() {
                    confirmed()
                }

                // Cancelling keeps the session intact and skips the confirmed block.
                override fun onCancel() {}
            }
            dialog.show(activity.supportFragmentManager, "LOGOUT_CHECK")
        } else {
            // With nothing pending, logout proceeds without asking.
            confirmed()
        }

    }



    companion object {
        private val TAG = SessionManager::class.java.simpleName
    }
}
