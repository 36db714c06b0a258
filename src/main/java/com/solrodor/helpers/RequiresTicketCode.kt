package com.solrodor.helpers

import android.view.Gravity
import android.widget.Toast
import androidx.fragment.app.FragmentActivity
import com.solrodor.model.TicketCodeAnalysis
import com.solrodor.model.TicketCodeType
import com.solrodor.services.qr.TicketCodeAnalyzerService
import com.solrodor.services.user.UserService
import com.solrodor.walkingchallenge.app.MyApp

/**
 * Adds the use of ticket code processing to an activity.
 */
interface RequiresTicketCode {
    var errorDialog: Dialogs.ErrorDialog?
    var okDialog: Dialogs.OkDialog?
    val fragmentActivity: FragmentActivity?
    val viewModel: TicketCodeViewModel

    /**
     * Awards a ticket for the view model's ticket code, if one is needed.
     */
    fun grantTicket(value: String?) {
        // If this view model doesn't want a ticket awarded, stop
        if (!viewModel.needsTicketAward) {
            return
        }

        // Check the ticket code to see if they should get a ticket
        viewModel.needsTicketAward = false
        // Both flags are cleared before the code is checked, so a request is handled at most once.
        // This holds even when the code is null or no dialog can be shown.
        val activity: FragmentActivity? = fragmentActivity
        val code = viewModel.ticketCode
        if (code != null) {
            val service = TicketCodeAnalyzerService(MyApp.applicationContext())
            val analysis = service.analyze(code)
            val type = analysis.ticketCodeType
            // Only an Error result shows the error dialog. Every other type is treated as
            // grantable and awards a ticket.
            if (type is TicketCodeType.Error) {
                // There was an error
                // Show an error dialog
                val errorTitle = code.label
                val errorMessage = type.message
                val errorDialog = Dialogs.ErrorDialog()
                // The dialog is stored in the implementer's property as well as shown, so the
                // implementer keeps a reference to it.
                this.errorDialog = errorDialog
                errorDialog.delegate = object : Dialogs.DialogDelegate {
                    override fun onOk() {}
                    // On the error dialog, only Cancel closes the activity. OK leaves it open.
                    override fun onCancel() {
                        // Exit the activity
                        fragmentActivity?.runOnUiThread { fragmentActivity?.finish() }
                    }
                }
                // The activity captured at the start decides whether a dialog is shown. The
                // callbacks instead read fragmentActivity when they fire.
                if (activity != null) {
                    val fm = activity.supportFragmentManager
                    if (fm != null) {
                        // If setErrorMessage returns null, no dialog is shown and the activity
                        // stays open.
                        errorDialog.setErrorMessage(errorTitle, errorMessage, false)?.show(fm, "GRANT_ERROR")
                    }
                }
            } else {
                // Award the ticket
                // Pass the user-created-activity if it exists.
                val ticketAnalysis = TicketCodeAnalysis()
                // The ticket is created before any dialog is shown. It is awarded even when there
                // is no activity to display the result. With no current user, the attendance
                // passed is null.
                ticketAnalysis
                        .createTicket(type,
                                UserService(MyApp.applicationContext()).currentUser?.activeAttendance,
                                value)

                // Display the ticket award info.
                val successDialog: Dialogs.OkDialog = Dialogs.OkDialog().setMessage(code.label, TicketCodeAnalysis().scanMessage(type))
                okDialog = successDialog
                successDialog.delegate = object : Dialogs.DialogDelegate {
                    // On the success dialog, OK closes the activity and Cancel does not, the
                    // reverse of the error dialog.
                    override fun onOk() {
                        // Exit the activity
                        fragmentActivity?.runOnUiThread { fragmentActivity?.finish() }
                    }

                    override fun onCancel() {}
                }
                if (activity != null) {
                    val fm = activity.supportFragmentManager
                    if (fm != null) {
                        okDialog?.show(fm, "GRANT_TICKET")
                    }

                }
            }
        }

    }

    /**
     * Verifies the view model's ticket code, showing a toast if it is invalid.
     */
    fun verifyTicket(onError: (() -> Unit)? = null) {
        // If this view model doesn't need ticket verification, stop
        if (!viewModel.needsTicketVerification) {
            return
        }

        // Check the ticket code for errors
        viewModel.needsTicketVerification = false
        val code = viewModel.ticketCode
        if (code != null) {
            val activity: FragmentActivity? = fragmentActivity
            val service = TicketCodeAnalyzerService(MyApp.applicationContext())
            val analysis = service.analyze(code)
            val type = analysis.ticketCodeType
            if (type is TicketCodeType.Error) {
                // There was an error. Show a toast.
                if (activity != null) {
                    val toast = Toast.makeText(activity, type.message, Toast.LENGTH_LONG)
                    toast.setGravity(Gravity.CENTER, 0, 0)
                    toast.show()
                    // onError runs only when a toast could be shown. With no activity, neither
                    // happens.
                    onError?.invoke()
                }
            }
        }
    }
}
