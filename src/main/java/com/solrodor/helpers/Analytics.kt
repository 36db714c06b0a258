/*
 * Sends a named event with no parameters to Firebase Analytics through its Kotlin extensions.
 */
package com.solrodor.helpers

import com.google.firebase.analytics.ktx.analytics
import com.google.firebase.analytics.ktx.logEvent
import com.google.firebase.ktx.Firebase

object Analytics {

    /**
     * Logs an analytics event without parameters.
     */
    fun log(name: String) {
        Firebase.analytics.logEvent(name) {}
    }
}
