/*
 * Clears the user profile table through the DAO's delete builder with no conditions, logging an
 * SQLException and returning false so callers branch on the result alone.
 */
package com.solrodor.services

import android.content.Context
import android.util.Log
import java.sql.SQLException

class UserProfileService(context: Context) : AbstractService(context) {

    /**
     * Deletes every stored user profile. SQLException is logged and reported as false.
     */
    fun deleteAll(): Boolean {
        return try {
            model.userProfileDao.deleteBuilder().delete()
            true
        } catch (e: SQLException) {
            Log.e(TAG, "User profile delete all error", e)
            false
        }
    }

    companion object {
        private val TAG = UserProfileService::class.java.simpleName
    }
}
