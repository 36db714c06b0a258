/*
 * Base class for receivers of MediaPlayerHolder's reports. The state ints come from the constants
 * here, and convertStateToString turns them into labels.
 */
package com.solrodor.walkingchallenge.app.media

import android.util.Log

/**
 * What the player reports: duration and position in milliseconds, state changes and completion. Log lines about
 * the player go to onLogUpdated.
 */
abstract class PlaybackInfoListener {

    companion object {
        private val TAG = PlaybackInfoListener::class.java.simpleName

        /**
         * STATE_INVALID has no label of its own and, like any unlisted value, converts to N/A.
         */
        const val STATE_INVALID = -1
        const val STATE_PLAYING = 0
        const val STATE_PAUSED = 1
        const val STATE_RESET = 2
        const val STATE_COMPLETED = 3

        fun convertStateToString(state: Int): String {
            return when (state) {
                STATE_PLAYING -> "PLAYING"
                STATE_PAUSED -> "PAUSED"
                STATE_RESET -> "RESET"
                STATE_COMPLETED -> "COMPLETED"
                else -> "N/A"
            }
        }
    }

    abstract fun onDurationChanged(duration: Int)

    abstract fun onPositionChanged(position: Int)

    abstract fun onStateChanged(state: Int)

    abstract fun onPlaybackCompleted()

    /**
     * By default, messages go to the debug log under the tag PlaybackInfoListener; subclasses
     * override this to handle them otherwise.
     */
    open fun onLogUpdated(formattedMessage: String) {
        Log.d(TAG, formattedMessage)
    }
}
