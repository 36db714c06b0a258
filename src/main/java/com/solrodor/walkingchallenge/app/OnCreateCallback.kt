/*
 * Relays service callbacks to the main thread: both the finished and the failed paths post a
 * ServiceFinishedRunnable carrying this callback and the service, and progress reports are
 * dropped.
 */
package com.solrodor.walkingchallenge.app

import android.os.Handler
import android.os.Looper
import android.util.Log
import com.solrodor.services.AbstractService
import com.solrodor.services.ServiceDelegate
import java.lang.ref.WeakReference

/**
 * MainActivity's delegate for the theme download. When the download ends, well or not,
 * ServiceFinishedRunnable installs what was fetched and moves the start on.
 */
internal class OnCreateCallback(activity: MainActivity) : ServiceDelegate {
    private val activityRef = WeakReference(activity)
    /**
     * Bound to the main looper, so the runnable runs on the UI thread whatever thread the service
     * reports from.
     */
    private val handler = Handler(Looper.getMainLooper())

    /**
     * Null once the activity has been collected.
     */
    val activity: MainActivity?
        get() = activityRef.get()

    override fun serviceProgress(service: AbstractService, percent: Int) {
    }

    override fun serviceFinished(service: AbstractService) {
        handler.post(ServiceFinishedRunnable(this, service))
    }

    override fun serviceFailed(service: AbstractService, message: String) {
        Log.e(MainActivity.TAG, "Theme download failed: $message")
        // A failure is logged and then handled exactly like a success.
        handler.post(ServiceFinishedRunnable(this, service))
    }
}
