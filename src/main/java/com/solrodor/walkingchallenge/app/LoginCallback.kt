/*
 * Retrofit calls success or failure once the login request ends. success stores the returned user
 * with createUser, then records the login, pulls the user's steps, saves the credentials and opens
 * the setup screen chosen by ActivityNavigator; everything after storing runs only if storing
 * succeeded. Both paths dismiss the fragment's progress dialog first and stop once the fragment
 * has lost its activity.
 */
package com.solrodor.walkingchallenge.app

import android.content.Context
import android.content.Intent
import android.util.Log
import com.solrodor.helpers.ActivityNavigator
import com.solrodor.helpers.CredentialHelper
import com.solrodor.helpers.Dialogs
import com.solrodor.model.HekaModel
import com.solrodor.model.User
import com.solrodor.model.rest.RestUser
import com.solrodor.services.EventService
import com.solrodor.services.stepsblock.StepsBlockService
import com.solrodor.services.user.UserService
import java.sql.SQLException
import retrofit.Callback
import retrofit.RetrofitError
import retrofit.client.Response

/**
 * Answer to LoginFragment's login call. On success the returned user is stored, the login is
 * counted, the credentials are saved and the next setup screen replaces the login screen; on
 * failure the backend's message is shown.
 */
class LoginCallback(
    private val fragment: LoginFragment,
    private val email: String,
    private val password: String
) : Callback<RestUser.Wrapper> {

    override fun success(wrapper: RestUser.Wrapper, response: Response) {
        // Dismissed even when the fragment is detached; the state-loss variant still works after
        // the activity has saved its state.
        fragment.progress?.dismissAllowingStateLoss()
        val activity = fragment.activity ?: return
        val userService = UserService(activity)
        try {
            createUser(userService.model, wrapper.user)
        } catch (e: SQLException) {
            Log.e(TAG, "User not stored in local DB", e)
            showError("Login succeeded on server, but failed to store the user locally")
            return
        }
        userService.recordLogin()
        // the steps this user already synced (recent blocks, older days consolidated) come back from the backend
        StepsBlockService(activity).refreshStepsBlocksFromServer(true)
        // Saves the credentials as LoginFragment passed them, with the email trimmed, so the next
        // login screen prefills them.
        CredentialHelper.saveCredentials(
            activity.getSharedPreferences(LoginFragment.LOGIN_PREFS, Context.MODE_PRIVATE),
            true, email, password
        )
        val user = userService.currentUser
        val event = EventService(activity).currentEvent
        // Without a current user or event the login screen simply stays, and no message is shown.
        if (user != null && event != null) {
            val intent = Intent(activity, ActivityNavigator.navigateForSetup(event, user))
            intent.putExtra("hide_up_button", true)
            activity.startActivity(intent)
            // Finishing takes the login screen off the back stack, in line with the hidden up
            // button.
            activity.finish()
        }
    }

    override fun failure(retrofitError: RetrofitError) {
        Log.e(TAG, "Login failed", retrofitError)
        fragment.progress?.dismissAllowingStateLoss()
        val activity = fragment.activity ?: return
        // getErrorMessage turns the RetrofitError into the text shown; the reset screen uses the
        // same call.
        showError(UserService(activity).getErrorMessage(422, retrofitError))
    }

    private fun showError(message: String) {
        // Skipped if the fragment has no activity by the time the dialog would be shown.
        val fragmentManager = fragment.activity?.supportFragmentManager ?: return
        Dialogs.ErrorDialog().setErrorMessage("Login Error", message, false)
            .show(fragmentManager, "LOGIN_ERROR")
    }

    companion object {
        private val TAG = LoginCallback::class.java.simpleName

        /**
         * Stores the user the backend returned as the app's only user, with the event, the
         * attendance it takes part in and its profile. An event already stored is kept as it is.
         */
        @JvmStatic
        @Throws(SQLException::class)
        fun createUser(model: HekaModel, user: User) {
            val attendance = user.activeAttendance
            attendance?.event?.let { model.eventDao.createIfNotExists(it) }
            // stored here, as an update of a kept attendance would not create it
            attendance?.userProfileFacade?.let { model.userProfileDao.create(it) }
            attendance?.let { model.attendanceDao.createOrUpdate(it) }
            model.userDao.deleteBuilder().delete()
            model.userDao.create(user)
        }
    }
}
