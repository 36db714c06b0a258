/*
 * Hosts the account-settings or registration fragment for the current event, choosing the fragment
 * type by the event's challenge-profile flag. The IsRegistration and IsLaunchScreen extras switch
 * the screen into registration mode. The hosted fragment, reached through HasRegistrationMode,
 * owns the user data and the edit state; this activity toggles edit and save from the menu. Back
 * and home are guarded by an unsaved-edits dialog whenever the fragment is dirty.
 */
package com.solrodor.walkingchallenge.app.account

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.WindowManager
import com.solrodor.helpers.Dialogs
import com.solrodor.model.ModelManager
import com.solrodor.services.EventService
import com.solrodor.services.user.UserService
import com.solrodor.walkingchallenge.app.BluetoothActivity
import com.solrodor.walkingchallenge.app.MainActivity
import com.solrodor.walkingchallenge.app.R
import com.solrodor.walkingchallenge.app.ThemeableFragment

class AccountSettingsActivity : BluetoothActivity() {

    /**
     * Assigned only for the challenge-profile menu outside registration, so setDirty does nothing
     * in every other case.
     */
    var saveMenuItem: MenuItem? = null
    /**
     * Set when the activity is first created; otherwise it stays null until onMainFragmentAttach
     * is called.
     */
    var mainFragment: HasRegistrationMode? = null
    private var isRegistration: Boolean = false
    private var isLaunchScreen: Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Keeps the soft keyboard hidden when the screen opens.
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN)
        setContentView(R.layout.activity_account_settings)

        isRegistration = intent.getBooleanExtra("IsRegistration", false)
        Log.v(TAG, "starting activity, isRegistration = " + isRegistration)
        if (isRegistration) {
            title = "Register"
            // Registration starts with no stored users.
            UserService(this).deleteAll()
        }
        isLaunchScreen = intent.getBooleanExtra("IsLaunchScreen", false)

        // On recreation the fragment manager restores the existing fragment, so a new one is added
        // only on first creation to avoid duplicates.
        if (savedInstanceState == null) {
            val event = EventService(this).currentEvent

            val fragment : ThemeableFragment
            if (event?.usesChallengeProfile == true) {
                val challengeFragment = AccountSettingsFragment2()
                challengeFragment.registrationMode = isRegistration
                challengeFragment.launchMode = isLaunchScreen
                fragment = challengeFragment
            } else {
                val settingsFragment = AccountSettingsFragment()
                settingsFragment.registrationMode = isRegistration
                settingsFragment.launchMode = isLaunchScreen
                fragment = settingsFragment
            }

            supportFragmentManager
                    .beginTransaction()
                    .add(R.id.container, fragment)
                    .commit()

            // This cast requires both fragment classes to implement HasRegistrationMode.
            mainFragment = fragment as HasRegistrationMode
        }
    }

    override fun onBackPressed() {
        mainFragment?.let {
            if (it.dirty) {
                Log.d(TAG, "onBackPressed: fragment is dirty")
                handleDirtyFragment()
                return
            }
        }
        super.onBackPressed()
    }


    fun onMainFragmentAttach(fragment: HasRegistrationMode?) {
        mainFragment = fragment
        // Only registrationMode is pushed from the intent here; launchMode keeps whatever value
        // the fragment already has.
        mainFragment!!.registrationMode = isRegistration
    }


    /**
     * Enables the save item while there are unsaved changes and disables it once there are none.
     */
    fun setDirty(dirty: Boolean) {
        saveMenuItem?.let {
            it.isEnabled = dirty
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Outside registration, challenge-profile events get the edit/save menu with that item
        // initially disabled; other events get the plain settings menu. In registration, the login
        // menu appears only when the event priority is above zero. Returning true shows the menu
        // even when it has no items.
        if (!isRegistration) {
            // Inflate the menu; this adds items to the action bar if it is present.
            val event = EventService(this).currentEvent
            if (event?.usesChallengeProfile == true) {
                menuInflater.inflate(R.menu.menu_account_settings2, menu)
                saveMenuItem = menu.findItem(R.id.action_edit)
                saveMenuItem?.let {
                    it.isEnabled = false
                }

            } else {
                menuInflater.inflate(R.menu.menu_account_settings, menu)
            }

        } else {
            val currentEvent = EventService().currentEvent
            if (currentEvent != null && currentEvent.priority > 0) {
                menuInflater.inflate(R.menu.menu_login, menu)
            }
        }

        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.itemId

        // Toggles edit mode. In edit mode it saves, and only a successful save restores the Edit
        // title and leaves edit mode. A failed save shows a dialog only when a message is
        // provided.
        return if (id == R.id.action_edit) {
            Log.v(TAG, "edit/save button clicked")
            if (mainFragment!!.isEditMode) {
                mainFragment!!.saveUser(object: SaveCallback {
                    override fun success() {
                        item.setTitle("Edit")
                        mainFragment!!.isEditMode = false
                        Log.v(TAG, "Save is successful")
                    }

                    override fun failure(message: String?) {
                        Log.e(TAG, "Save failed")
                        if (message != null) {
                            val dialog = Dialogs.ErrorDialog().setErrorMessage("Save Error", message, false)
                            dialog.show(this@AccountSettingsActivity.supportFragmentManager, "SAVE_ERROR")
                        }
                    }
                })
            } else {
                mainFragment!!.isEditMode = true
                item.title = "Save"
            }

            true
        } else if (id == R.id.action_switch_event) {
            // Stored events and models are cleared before MainActivity restarts as the root of a
            // new task, so launch routing starts over.
            EventService(this).deleteAllEvents()
            ModelManager.reset()
            val i = Intent(this, MainActivity::class.java)
            i.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_TASK_ON_HOME
            startActivity(i)
            finish()

            true
        } else if (id == android.R.id.home) {
            // Home follows the same unsaved-edits rule as Back.
            if (mainFragment != null && mainFragment!!.dirty) {
                Log.d(TAG, "onOptionItemsSelected: home: fragment is dirty")
                handleDirtyFragment()
                true
            } else {
                finish()
                true
            }
        } else {
            // This should never be called
            Log.wtf(TAG, "Unrecognized menu item should not be encountered " + id)
            super.onOptionsItemSelected(item)
        }
    }


    /**
     * Choosing OK discards the edits by finishing the activity, while Cancel leaves the user on
     * the screen.
     */
    private fun handleDirtyFragment() {
        val dialog = Dialogs.ErrorDialog().setErrorMessage("Warning", "You have unsaved edits", true)
        dialog.delegate = object: Dialogs.DialogDelegate {
            override fun onOk() {
                finish()
            }

            override fun onCancel() {
            }
        }
        dialog.show(this@AccountSettingsActivity.supportFragmentManager, "DIRTY_FRAGMENT")
    }


    companion object {
        private var TAG = AccountSettingsActivity::class.java.simpleName
    }

    /**
     * The fragment's saveUser reports its outcome through this callback, and the failure message
     * may be null.
     */
    interface SaveCallback {
        fun success()
        fun failure(message: String?)
    }

}
