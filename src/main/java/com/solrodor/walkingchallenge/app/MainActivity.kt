/*
 * Routes app launch. It first applies optional debug extras: a backend override, which rebuilds
 * the REST model, and the mock tracker flag. With no current event it hands off to
 * UnknownEventActivity. Otherwise it downloads the event's theme through ThemeService, with an
 * OnCreateCallback as delegate. ServiceFinishedRunnable, holding that callback, later calls back
 * into startNextActivity or performNormalStartup.
 */
package com.solrodor.walkingchallenge.app

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.Window
import androidx.core.app.ActivityOptionsCompat
import com.google.android.gms.common.GoogleApiAvailability
import com.solrodor.model.HekaBackend
import com.solrodor.model.ModelManager
import com.solrodor.services.EventService
import com.solrodor.services.ThemeService
import com.solrodor.services.user.UserService
import com.solrodor.walkingchallenge.app.account.AccountSettingsActivity
import com.solrodor.walkingchallenge.app.eventselection.UnknownEventActivity

class MainActivity : ThemeableActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        // Window features must be requested before any content is added, so this runs ahead of
        // super.onCreate and setContentView.
        window.requestFeature(Window.FEATURE_ACTION_BAR)

        super.onCreate(savedInstanceState)

        intent.getStringExtra("backend")?.let {
            Log.i(TAG, "onCreate: switching to backend $it")
            // The default backend is replaced before refreshRestModel so that the rebuilt model
            // uses the newly chosen backend.
            HekaBackend.DEFAULT = HekaBackend.valueOf(it)
            ModelManager.getInstance(this).refreshRestModel()
        }
        if (intent.getBooleanExtra("mocktracker", false)) {
            Log.i(TAG, "onCreate: enabling mock tracker")
            MyApp.enableMockTracker = true
        }

        /* Ask the user to update Google Play Services at launch */
        GoogleApiAvailability.getInstance().makeGooglePlayServicesAvailable(this)

        // Hide the action bar.
        supportActionBar?.hide()

        val currentEvent = EventService(this).currentEvent
        // With no current event there is no theme to download, so the activity is replaced and the
        // rest of onCreate is skipped.
        if (currentEvent == null) {
            startNextActivity(UnknownEventActivity::class.java)
            return
        }
        title = currentEvent.title
        with (ThemeService(this)) {
            // The delegate is attached before downloadTheme starts, so completion always has this
            // activity to report back to.
            serviceDelegate = OnCreateCallback(this@MainActivity)
            downloadTheme(currentEvent)
        }
        setContentView(R.layout.activity_unknown_event)
    }


    /**
     * Every launch target is started as the root of a fresh task, and Back from it returns to the
     * home screen rather than to this activity.
     */
    private fun makeNextIntent(next: Class<*>): Intent {
        val i = Intent(this, next)
        //make sure this activity/task does not remain in history stack.
        i.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_TASK_ON_HOME
        return i
    }

    /**
     * Uses a fade transition. This activity finishes only after startActivity succeeds; if that
     * throws IllegalArgumentException, nothing is started and this activity stays open.
     */
    private fun replaceWithActivity(i: Intent) {
        val options = ActivityOptionsCompat.makeCustomAnimation(this, android.R.anim.fade_in, android.R.anim.fade_out).toBundle()
        try {
            startActivity(i, options)
            finish()
        } catch (e: IllegalArgumentException) {
            // ignored; the current activity stays open
        }
    }

    internal fun startNextActivity(next: Class<*>) {
        val i = makeNextIntent(next)
        replaceWithActivity(i)
    }

    /**
     * Picks the screen after launch. Any SSO config sends the user to LoginActivity. Otherwise, a
     * login count of zero or less opens registration, unless the event has no registration. For
     * example, 0 logins with hasNoRegistration true still goes to LoginActivity.
     */
    internal fun performNormalStartup() {
        val ssoConfigs = ThemeService(MyApp.applicationContext()).currentTheme.ssoConfigs
        // True only when the list is non-empty and its first element is non-null.
        if (ssoConfigs != null && ssoConfigs.firstOrNull() != null) {
            startNextActivity(LoginActivity::class.java)
        } else {
            // check num logins, if zero, route to signup page
            val numLogins = UserService(this).getNumLogins()
            var showAccountSettings = numLogins <= 0

            // If event doesn't have registration don't show account settings
            if (showAccountSettings && EventService().currentEvent?.hasNoRegistration == true) {
                showAccountSettings = false
            }

            val next = if (showAccountSettings) {
                val i = makeNextIntent(AccountSettingsActivity::class.java)
                // AccountSettingsActivity reads these extras. In registration mode it deletes all
                // stored users before showing the form.
                i.putExtra("IsRegistration", true)
                i.putExtra("IsLaunchScreen", true)
                i
            } else {
                makeNextIntent(LoginActivity::class.java)
            }
            replaceWithActivity(next)
        }
    }

    companion object {
        internal val TAG = MainActivity::class.java.simpleName
    }
}
