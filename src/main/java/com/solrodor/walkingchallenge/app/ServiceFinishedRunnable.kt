/*
 * Completes a theme download by installing the theme held by the given service. If installation
 * reports an update, MainActivity is restarted; otherwise normal startup routing continues, and
 * nothing happens while the owner has no activity.
 */
package com.solrodor.walkingchallenge.app

import android.util.Log
import com.solrodor.services.AbstractService
import com.solrodor.services.ThemeService

internal class ServiceFinishedRunnable(private val owner: OnCreateCallback,
                                       private val service: AbstractService?) : Runnable {

    override fun run() {
        val themeService = service as ThemeService
        if (themeService.installTheme()) {
            Log.i(MainActivity.TAG, "Theme updated, restarting app")
            owner.activity?.startNextActivity(MainActivity::class.java)
        } else {
            Log.i(MainActivity.TAG, "Theme not updated")
            owner.activity?.performNormalStartup()
        }
    }
}
