/*
 * Validates the email typed into ForgotActivity's placeholder fragment, shows a progress dialog
 * and sends an asynchronous reset-token request through the user service's Retrofit client.
 * Whichever callback fires closes the progress dialog first and then reports the outcome in a
 * dialog, but only if the fragment still has an activity to host it.
 */
package com.solrodor.walkingchallenge.app

import android.util.Log
import android.view.View
import com.solrodor.helpers.Dialogs
import com.solrodor.services.user.UserService
import retrofit.Callback
import retrofit.RetrofitError
import retrofit.client.Response

/**
 * ForgotActivity's "send code" button: asks the backend to mail a password reset token to the
 * typed email.
 */
class TokenClickListener(private val fragment: ForgotActivity.PlaceholderFragment) : View.OnClickListener {

    override fun onClick(view: View) {
        // A detached fragment has no activity to host dialogs or build the service, so the click
        // is ignored.
        val activity = fragment.activity ?: return
        val email = fragment.email.text.toString().trim()
        if (email.isEmpty()) {
            fragment.email.error = "Email is required"
            return
        }
        // Clears the error left by an earlier empty submission once a value is present.
        fragment.email.error = null

        val progress = Dialogs.Progress().setProgressTitle("Requesting Reset Code")
        progress.show(activity.supportFragmentManager, "TOKEN_PROGRESS")
        val userService = UserService(activity)
        userService.rest.restUser.requestResetToken(email, object : Callback<Response> {
            override fun success(result: Response, response: Response) {
                progress.dismissAllowingStateLoss()
                // The fragment may have been detached while the request ran, so its activity is
                // looked up again rather than reusing the one captured at click time.
                // dismissAllowingStateLoss lets the progress dialog close even after that activity
                // has saved its state.
                val fragmentManager = fragment.activity?.supportFragmentManager ?: return
                Dialogs.OkDialog()
                    .setMessage("Reset Code Sent", "A password reset code has been sent to $email")
                    .show(fragmentManager, "TOKEN_SENT")
            }

            override fun failure(retrofitError: RetrofitError) {
                Log.e(TAG, "Reset token request failed", retrofitError)
                progress.dismissAllowingStateLoss()
                // The same re-check as in success: no dialog is shown when the fragment is no
                // longer attached.
                val fragmentManager = fragment.activity?.supportFragmentManager ?: return
                Dialogs.ErrorDialog()
                    .setErrorMessage("Reset Code Error", userService.getErrorMessage(404, retrofitError), false)
                    .show(fragmentManager, "TOKEN_ERROR")
            }
        })
    }

    companion object {
        private val TAG = TokenClickListener::class.java.simpleName
    }
}
