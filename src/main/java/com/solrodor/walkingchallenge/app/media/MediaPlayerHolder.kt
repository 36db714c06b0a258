/*
 * loadMedia, play, pause, rewind and seekTo each do nothing while no player exists. Each state
 * change reaches the listener right after the matching player call. positionUpdate keeps
 * rescheduling itself until stopUpdatingPosition removes it, which both completion and release do.
 */
package com.solrodor.walkingchallenge.app.media

import android.content.Context
import android.media.MediaPlayer
import android.net.Uri
import android.os.Handler
import android.os.Looper

/**
 * A MediaPlayer behind PlayerAdapter. The player is created on loadMedia and gone after release; while playing, the
 * position is reported to the listener every second on the main thread.
 */
class MediaPlayerHolder(private val context: Context) : PlayerAdapter {

    companion object {
        const val PLAYBACK_POSITION_REFRESH_INTERVAL_MS = 1000L
    }

    private var mediaPlayer: MediaPlayer? = null
    private var playbackInfoListener: PlaybackInfoListener? = null
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Reposts itself even while paused and sends positions only when playing, so pausing keeps the
     * loop alive but silent.
     */
    private val positionUpdate = object : Runnable {
        override fun run() {
            mediaPlayer?.let {
                if (it.isPlaying) {
                    playbackInfoListener?.onPositionChanged(it.currentPosition)
                }
            }
            handler.postDelayed(this, PLAYBACK_POSITION_REFRESH_INTERVAL_MS)
        }
    }

    fun setPlaybackInfoListener(listener: PlaybackInfoListener) {
        playbackInfoListener = listener
    }

    override val isPlaying: Boolean
        get() = mediaPlayer?.isPlaying ?: false

    override fun loadMedia(resourceId: Int) {
        // Reuses an existing player; a new one gets the completion listener before any source is
        // set.
        val player = mediaPlayer ?: MediaPlayer().also {
            it.setOnCompletionListener {
                stopUpdatingPosition()
                // On completion, updates stop first, then STATE_COMPLETED is reported before
                // onPlaybackCompleted.
                logToUI("Playback completed")
                playbackInfoListener?.onStateChanged(PlaybackInfoListener.STATE_COMPLETED)
                playbackInfoListener?.onPlaybackCompleted()
            }
            mediaPlayer = it
            logToUI("MediaPlayer created")
        }

        try {
            player.setDataSource(context, Uri.parse("android.resource://${context.packageName}/$resourceId"))
            // prepare is synchronous, so the duration is known as soon as it returns.
            player.prepare()
        } catch (e: Exception) {
            logToUI(e.toString())
            return
        }

        playbackInfoListener?.onDurationChanged(player.duration)
        playbackInfoListener?.onPositionChanged(0)
        logToUI("Media loaded, duration ${player.duration} ms")
    }

    override fun release() {
        // A second release finds no player and does nothing.
        mediaPlayer?.let {
            stopUpdatingPosition()
            it.release()
            mediaPlayer = null
            logToUI("MediaPlayer released")
        }
    }

    override fun play() {
        mediaPlayer?.let {
            // Skips when already playing, so repeated play calls neither restart playback nor
            // resend STATE_PLAYING.
            if (!it.isPlaying) {
                logToUI("Playback started")
                it.start()
                playbackInfoListener?.onStateChanged(PlaybackInfoListener.STATE_PLAYING)
                startUpdatingPosition()
            }
        }
    }

    override fun pause() {
        mediaPlayer?.let {
            if (it.isPlaying) {
                it.pause()
                playbackInfoListener?.onStateChanged(PlaybackInfoListener.STATE_PAUSED)
                logToUI("Playback paused")
            }
        }
    }

    override fun rewind() {
        mediaPlayer?.let {
            logToUI("Playback rewound")
            it.seekTo(0)
            playbackInfoListener?.onPositionChanged(0)
            // If already playing, play() does nothing and playback simply continues from 0; if
            // paused, playback starts again.
            play()
        }
    }

    override fun seekTo(position: Int) {
        mediaPlayer?.let {
            logToUI("Seek to $position ms")
            // No position is reported here; the next tick reports it, and only while playing.
            it.seekTo(position)
        }
    }

    private fun startUpdatingPosition() {
        // Removing first keeps a single loop when play is called again after a pause.
        handler.removeCallbacks(positionUpdate)
        handler.postDelayed(positionUpdate, PLAYBACK_POSITION_REFRESH_INTERVAL_MS)
    }

    private fun stopUpdatingPosition() {
        handler.removeCallbacks(positionUpdate)
    }

    private fun logToUI(message: String) {
        // Messages are dropped while no listener is set.
        playbackInfoListener?.onLogUpdated(message)
    }
}
