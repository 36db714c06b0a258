/*
 * Manages the signed-in user by combining a local ORMLite user table with a remote REST user
 * endpoint. currentUser reads the table and treats the first row as the user; currentAttendance
 * and currentProfile build on it, and each step can yield null. updateCurrentUser and registerUser
 * send to the server first and write locally only from the success callback, then report to the
 * delegate through serviceFinished or serviceFailed. A login counter in SharedPreferences is
 * incremented by recordLogin, which runs after registration, and read by getNumLogins.
 */
package com.solrodor.services.user

import android.content.Context
import android.util.Log
import com.solrodor.model.Attendance
import com.solrodor.model.HekaModel
import com.solrodor.model.User
import com.solrodor.model.UserProfileFacade
import com.solrodor.model.rest.RestUser
import com.solrodor.services.AbstractService
import com.solrodor.walkingchallenge.app.LoginCallback
import com.j256.ormlite.stmt.DeleteBuilder
import java.sql.SQLException
import retrofit.Callback
import retrofit.RetrofitError
import retrofit.client.Response

class UserService(context: Context) : AbstractService(context) {
    /**
     * Each read queries the whole user table and returns the first row. An empty table or a
     * SQLException yields null instead of throwing. The log lines use safe calls, so a missing
     * attendance or event does not throw here.
     */
    val currentUser: User?
        get() = try {
            val users = model.userDao.queryForAll()
            if (!users.isEmpty()) {
                Log.v(TAG, "currentUser: id=" + users[0].id)
                Log.v(TAG, "currentAttendance: id=" + users[0]?.activeAttendance?.id)
                Log.v(TAG, "currentEvent: id=" + users[0]?.activeAttendance?.event?.id)
                users[0]
            } else {
                Log.e(TAG, "currentUser: No current user in the local DB")
                null
            }
        } catch (e: SQLException) {
            Log.e(TAG, "currentUser: No current user can be queried", e)
            null
        }

    /**
     * Null when there is no current user or when that user has no active attendance.
     */
    val currentAttendance: Attendance?
        get() {
            val currentUser = currentUser
            return currentUser?.activeAttendance
        }

    val currentProfile: UserProfileFacade?
        get() {
            val attendance: Attendance? = currentAttendance
            return attendance?.userProfileFacade
        }

    /**
     * Returns 0 until recordLogin has run at least once.
     */
    fun getNumLogins(): Int {
        val prefs = context.getSharedPreferences(LOGIN_COUNTER, Context.MODE_PRIVATE)
        return prefs.getInt(LOGIN_COUNTER_KEY, 0)
    }

    fun deleteAll(): Boolean {
        val hekaModel: HekaModel = model
        // The builder has no where clause, so the prepared statement deletes every user row.
        val deleteBuilder: DeleteBuilder<User, Int> = hekaModel.userDao.deleteBuilder()
        return try {
            hekaModel.userDao.delete(deleteBuilder.prepare())
            true
        } catch (e: SQLException) {
            Log.e(TAG, "User delete all error", e)
            false
        }
    }

    /**
     * The local row is updated only after the server accepts the change, so a failed request
     * leaves the local DB untouched. The delegate may be null, and then nobody is notified.
     */
    fun updateCurrentUser(currentUser: User) {
        val restUser: RestUser = rest.restUser
        restUser.update(currentUser.id.toString(), RestUser.Wrapper(currentUser), object : Callback<RestUser.Wrapper> {
            override fun success(user: RestUser.Wrapper, response: Response) {
                try {
                    // Writes the caller's object, not the user returned by the server.
                    model.userDao.update(currentUser)
                    delegate?.serviceFinished(this@UserService)
                } catch (e: SQLException) {
                    Log.e(TAG, "User not updated in local DB", e)
                    delegate?.serviceFailed(this@UserService,
                            "User update succeeded on server, but failed to update locally")
                }
            }

            override fun failure(retrofitError: RetrofitError) {
                Log.e(TAG, "User not updated", retrofitError)
                delegate?.serviceFailed(this@UserService,
                        getErrorMessage(422, retrofitError))
            }
        })
    }

    fun registerUser(currentUser: User, activationCode: String?) {
        val restUser: RestUser = rest.restUser
        // Set on the caller's object before wrapping, so it is sent in the request body and stays
        // on that object even if the request fails.
        currentUser.activationCode = activationCode
        restUser.create(RestUser.Wrapper(currentUser), object : Callback<RestUser.Wrapper> {
            override fun success(wrapper: RestUser.Wrapper, response: Response) {
                try {
                    // Stores the user returned by the server rather than the object that was sent.
                    // recordLogin counts a registration as a login.
                    LoginCallback.createUser(model, wrapper.user)
                    recordLogin()

                    delegate?.serviceFinished(this@UserService)
                } catch (e: SQLException) {
                    Log.e(TAG, "User not updated in local DB", e)
                    delegate?.serviceFailed(this@UserService,
                            "User registration succeeded on server, but failed to update locally")
                }
            }

            override fun failure(retrofitError: RetrofitError) {
                Log.e(TAG, "User registration failed", retrofitError)
                delegate?.serviceFailed(this@UserService,
                        getErrorMessage(422, retrofitError))
            }
        })
    }

    /**
     * Reads the counter, adds one and writes it back; for example 2 becomes 3. apply commits the
     * change asynchronously.
     */
    fun recordLogin() {
        val prefs = context.getSharedPreferences(LOGIN_COUNTER, Context.MODE_PRIVATE)
        val editor = prefs.edit()
        val counter = prefs.getInt(LOGIN_COUNTER_KEY, 0)
        editor.putInt(LOGIN_COUNTER_KEY, counter + 1)
        editor.apply()
    }

    companion object {
        /**
         * getNumLogins and recordLogin share this file name and key, so renaming either one resets
         * the counter to 0.
         */
        const val LOGIN_COUNTER = "loginCounter"
        const val LOGIN_COUNTER_KEY = "counter"
        private val TAG = UserService::class.java.simpleName
    }
}
