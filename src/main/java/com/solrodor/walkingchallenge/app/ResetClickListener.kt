/*
 * On click, checks the three fields in order, stopping at the first empty one, then checks that
 * the passwords match. Only then does it show a progress dialog and send the reset through the
 * user REST API. The Retrofit callback dismisses that dialog and shows either a confirmation whose
 * OK closes ForgotActivity or the backend's error text.
 */
package com.solrodor.walkingchallenge.app

import android.util.Log
import android.view.View
import android.widget.EditText
import com.solrodor.helpers.Dialogs
import com.solrodor.services.user.UserService
import retrofit.Callback
import retrofit.RetrofitError
import retrofit.client.Response

/**
 * ForgotActivity's "reset" button: sets the new password with the mailed token. Empty fields and
 * a confirmation that differs get their field errors and nothing is sent. After a reset, OK
 * closes the screen.
 */
class ResetClickListener(private val fragment: ForgotActivity.PlaceholderFragment) : View.OnClickListener {

    override fun onClick(view: View) {
        val activity = fragment.activity ?: return
        // Short-circuits: after the first empty field the later ones are not checked, so their old
        // error messages stay.
        if (!validateNotEmpty(fragment.token, "Reset code") ||
            !validateNotEmpty(fragment.password, "New password") ||
            !validateNotEmpty(fragment.confirmation, "Password confirmation")
        ) return
        // The token is trimmed; the passwords are sent as typed, and the confirmation goes to the
        // server too.
        val token = fragment.token.text.toString().trim()
        val password = fragment.password.text.toString()
        val confirmation = fragment.confirmation.text.toString()
        if (password != confirmation) {
            fragment.confirmation.error = "Your passwords must match"
            return
        }
        fragment.confirmation.error = null

        val progress = Dialogs.Progress().setProgressTitle("Resetting Password")
        progress.show(activity.supportFragmentManager, "RESET_PROGRESS")
        val userService = UserService(activity)
        userService.rest.restUser.resetPassword(token, password, confirmation, object : Callback<Response> {
            override fun success(result: Response, response: Response) {
                progress.dismissAllowingStateLoss()
                // fragment.activity is read again because the screen may have gone while the
                // request ran; in that case no dialog is shown.
                val fragmentManager = fragment.activity?.supportFragmentManager ?: return
                val dialog = Dialogs.OkDialog()
                    .setMessage("Password Reset", "Your password has been reset. Please log in with your new password.")
                dialog.delegate = object : Dialogs.DialogDelegate {
                    override fun onOk() {
                        fragment.activity?.finish()
                    }

                    // Cancelling leaves the screen open.
                    override fun onCancel() {}
                }
                dialog.show(fragmentManager, "RESET_DONE")
            }

            override fun failure(retrofitError: RetrofitError) {
                Log.e(TAG, "Password reset failed", retrofitError)
                progress.dismissAllowingStateLoss()
                val fragmentManager = fragment.activity?.supportFragmentManager ?: return
                Dialogs.ErrorDialog()
                    .setErrorMessage("Reset Error", userService.getErrorMessage(422, retrofitError), false)
                    .show(fragmentManager, "RESET_ERROR")
            }
        })
    }

    private fun validateNotEmpty(field: EditText, name: String): Boolean {
        // Only text of length 0 fails; a field of spaces passes this check.
        if (field.text.isEmpty()) {
            field.error = "$name is required"
            return false
        }
        field.error = null
        return true
    }

    companion object {
        private val TAG = ResetClickListener::class.java.simpleName
    }
}
