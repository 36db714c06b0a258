/*
 * Keeps or clears a remembered login in SharedPreferences under three fixed keys, which are
 * written or removed together in one edit.
 */
package com.solrodor.helpers

import android.content.SharedPreferences

object CredentialHelper {
    const val REMEMBER_KEY = "saveLogin"
    const val EMAIL_KEY = "email"
    const val PASSWORD_KEY = "password"

    /**
     * Stores the login in the preferences when remember is set, otherwise removes any stored
     * login. Nothing happens without preferences.
     */
    fun saveCredentials(prefs: SharedPreferences?, remember: Boolean, email: String, password: String) {
        val editor = prefs?.edit() ?: return
        if (remember) {
            editor.putBoolean(REMEMBER_KEY, true)
            editor.putString(EMAIL_KEY, email)
            editor.putString(PASSWORD_KEY, password)
        } else {
            // The keys are removed rather than set to false or empty, so no part of an earlier
            // login stays in the preferences.
            editor.remove(REMEMBER_KEY)
            editor.remove(EMAIL_KEY)
            editor.remove(PASSWORD_KEY)
        }
        // apply changes the in-memory preferences at once and writes them to disk in the
        // background; the three keys always change together.
        editor.apply()
    }
}
