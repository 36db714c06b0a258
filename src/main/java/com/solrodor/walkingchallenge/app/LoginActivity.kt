/*
 * The login screen. It starts OktaAppAuth and opens UserProfileActivity once an access token is
 * available, and otherwise shows a LoginFragment filled from optional email and password extras.
 * The title and the options menu depend on the current event. The switch-event action clears the
 * session, deletes the stored events and themes, resets the model and restarts MainActivity in a
 * fresh task.
 */
package com.solrodor.walkingchallenge.app

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import com.solrodor.helpers.SessionManager
import com.solrodor.model.ModelManager
import com.solrodor.services.EventService
import com.solrodor.services.ThemeService
import com.solrodor.walkingchallenge.app.account.UserProfileActivity
import com.okta.appauth.android.OktaAppAuth
import net.openid.appauth.AuthorizationException

class LoginActivity : ThemeableActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // onSuccess leaves this screen only when an access token exists. Otherwise, and on token
        // failure, the event is only logged and the login fragment stays in use.
        val oktaAppAuth = OktaAppAuth.getInstance(this@LoginActivity)
        oktaAppAuth.init(
                this@LoginActivity,
                object : OktaAppAuth.OktaAuthListener {
                    override fun onSuccess() {
                        val tokens = oktaAppAuth.tokens
                        if (tokens.accessToken != null) {
                            startActivity(Intent(this@LoginActivity, UserProfileActivity::class.java))
                            // Finishing removes the login screen, so Back from the profile does
                            // not return here.
                            finish()
                        } else {
                            Log.v(TAG, "No access token found")
                        }
                    }

                    override fun onTokenFailure(ex: AuthorizationException) {
                        Log.e(TAG, "Token failure")
                    }
                })

        setContentView(R.layout.activity_login)

        val eventService = EventService(this)
        val event = eventService.currentEvent

        // Without a current event the title falls back to "Welcome".
        val title = if (event != null) event.title else
            "Welcome"
        this.title = title


        // only create a new fragment on a fresh start
        if (savedInstanceState == null) {
            try {
                val fragment = LoginFragment()

                // getStringExtra returns null when an extra is absent, so either prefill may be
                // null.
                fragment.emailPrefill = intent.getStringExtra("email")
                fragment.passwordPrefill = intent.getStringExtra("password")

                // If this commit throws IllegalStateException, the exception is logged and the
                // screen is left without a login fragment.
                supportFragmentManager.beginTransaction().add(R.id.container, fragment).commit()
            } catch (e: IllegalStateException) {
                // Hope to recover from this exception...
                Log.wtf(TAG, "LoginActivity:: onSaveInstanceState called")
            }

        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Inflate the menu, adding items to the action bar if present.
        val currentEvent = EventService().currentEvent
        // The switch-event item is inflated only for an existing event with a priority above 0.
        // Returning true still displays the otherwise empty menu.
        if (currentEvent != null && currentEvent.priority > 0) {
            menuInflater.inflate(R.menu.menu_login, menu)
        }
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Handle item selection in the context of the event.
        when (item.itemId) {
            R.id.action_switch_event -> {
                Log.d(TAG, "Switch Event")
                val sessionManager = SessionManager(this)
                // Deleting events and themes, resetting the model and restarting all happen inside
                // the callback handed to clearSession.
                sessionManager.clearSession {
                    val eventService = EventService(this@LoginActivity)
                    eventService.deleteAllEvents()
                    val themeService = ThemeService(this@LoginActivity)
                    themeService.deleteAllThemes()
                    ModelManager.reset()
                    val intent = Intent(this@LoginActivity, MainActivity::class.java)
                    // Together these flags start MainActivity as the root of a new task and clear
                    // every activity already in the old one.
                    intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
                    startActivity(intent)
                    finish()
                }
            }
            else ->
                // If we got here, the user's action was not recognized.
                // Invoke the superclass to handle it.
                Log.wtf(TAG, "Unanticipated menu action")
        }
        // Reached for every item, including the switch-event item handled above.
        return super.onOptionsItemSelected(item)
    }

    companion object {
        private val TAG = LoginActivity::class.java.simpleName
    }
}
