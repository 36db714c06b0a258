/*
 * Controls for one media resource: load it by resource id, play, pause, rewind, seek, and release
 * it when done.
 */
package com.solrodor.walkingchallenge.app.media

/**
 * What MeditationBonusActivityFragment controls the player through.
 */
interface PlayerAdapter {
    val isPlaying: Boolean

    fun loadMedia(resourceId: Int)

    fun release()

    fun play()

    fun pause()

    /**
     * Back to the start, playing.
     */
    fun rewind()

    fun seekTo(position: Int)
}
