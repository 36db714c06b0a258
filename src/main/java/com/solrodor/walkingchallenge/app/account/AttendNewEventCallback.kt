/*
 * Being a no-argument function type lets it be passed straight to SessionManager.clearSession, as
 * the account form's attend button does. The stored events and themes are deleted and the model is
 * reset before the restart, so MainActivity finds no event chosen.
 */
package com.solrodor.walkingchallenge.app.account

import android.content.Intent
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import com.solrodor.model.ModelManager
import com.solrodor.services.EventService
import com.solrodor.services.ThemeService
import com.solrodor.walkingchallenge.app.MainActivity

/**
 * Runs once SessionManager has cleared the session: the stored events and themes go, the model is
 * reset and the app starts again at MainActivity, where a new event is chosen.
 */
class AttendNewEventCallback(
    private val activity: FragmentActivity,
    private val fragment: Fragment
) : () -> Unit {

    override fun invoke() {
        EventService(activity).deleteAllEvents()
        ThemeService(activity).deleteAllThemes()
        ModelManager.reset()
        val intent = Intent(activity, MainActivity::class.java)
        // CLEAR_TASK with NEW_TASK removes every activity in the task, so MainActivity starts
        // alone and back cannot reach the old screens.
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
        fragment.startActivity(intent)
        // Also finishes the hosting activity itself.
        activity.finish()
    }
}
