/*
 * Keeps a single process-wide instance whose only state is a private preferences file; getInstance
 * and reset share the companion's lock, and deleteReceivedMessages empties that file.
 */
package com.solrodor.services

import android.content.Context
import android.util.Log
import androidx.fragment.app.FragmentManager

/**
 * Keeps the messages received for the user over the event's websocket. One instance serves the app
 * until reset() drops it.
 */
class WebsocketService private constructor(context: Context) {

    /**
     * Built from the application context that getInstance passes, so the preferences do not depend
     * on the calling screen; the fixed file name means every instance sees the same messages.
     */
    private val receivedMessages = context.getSharedPreferences(RECEIVED_MESSAGES, Context.MODE_PRIVATE)

    fun deleteReceivedMessages() {
        Log.d(TAG, "deleting received messages")
        // apply writes in the background, so the file on disk may still hold the old entries when
        // this returns.
        receivedMessages.edit().clear().apply()
    }

    companion object {
        private val TAG = WebsocketService::class.java.simpleName
        private const val RECEIVED_MESSAGES = "websocketMessages"
        private var instance: WebsocketService? = null

        /**
         * The shared instance, created on first use. fragmentManager is the calling screen's, where
         * incoming messages would be shown; this app has no message source, so it is not kept.
         */
        @Synchronized
        fun getInstance(context: Context, fragmentManager: FragmentManager): WebsocketService {
            return instance ?: WebsocketService(context.applicationContext).also { instance = it }
        }

        /**
         * Closes the service: the next getInstance starts a new one.
         */
        @Synchronized
        fun reset() {
            instance = null
        }
    }
}
