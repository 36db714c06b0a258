/*
 * Coordinates the dashboard's fragments. The main fragment registers itself through
 * onMainFragmentAttach; DailyStepsFragment callbacks for previous, next and ready are forwarded to
 * it. The menu's find-my-tracker item follows showFindMyTrackerMenu, and results of link requests
 * go back to AppFeatureLauncher.
 */
package com.solrodor.walkingchallenge.app.dashboard

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.os.Bundle
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import com.solrodor.devices.Buzzable
import com.solrodor.devices.ConnectedDevice
import com.solrodor.devices.DeviceManager
import com.solrodor.devices.StepTracker
import com.solrodor.helpers.AppFeatureLauncher
import com.solrodor.helpers.SessionManager
import com.solrodor.walkingchallenge.app.BluetoothActivity
import com.solrodor.walkingchallenge.app.MainActivity
import com.solrodor.walkingchallenge.app.R
import com.solrodor.walkingchallenge.app.account.AccountSettingsActivity
import com.solrodor.walkingchallenge.app.leaderboard.LeaderboardActivity

/**
 * The dashboard: hosts [DashboardActivityFragment], pages through the days for the
 * [DailyStepsFragment]s and offers the features sheet, leaderboards, account settings, find my
 * tracker and log out in its menu.
 */
class DashboardActivity : BluetoothActivity(), DailyStepsFragment.DailyStepsDelegate {

    /**
     * Null until the main fragment attaches; daily-steps callbacks arriving before that do
     * nothing.
     */
    private var mainFragment: DashboardActivityFragment? = null

    /**
     * Set by the main fragment when it learns whether the paired tracker can buzz.
     */
    var showFindMyTrackerMenu = false
        set(value) {
            field = value
            // Forces onPrepareOptionsMenu to run again, so the item's visibility follows the new
            // value.
            invalidateOptionsMenu()
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Only on first creation; after recreation the fragment manager restores the existing
        // fragment, so no duplicate is added.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                .add(android.R.id.content, DashboardActivityFragment())
                .commit()
        }
    }

    fun onMainFragmentAttach(fragment: DashboardActivityFragment) {
        mainFragment = fragment
    }

    override fun onPreviousClick(fragment: DailyStepsFragment) {
        mainFragment?.gotoYesterday()
    }

    override fun onNextClick(fragment: DailyStepsFragment) {
        mainFragment?.gotoTomorrow()
    }

    override fun ready(fragment: DailyStepsFragment) {
        // Lets the main fragment know which daily-steps page is currently ready.
        mainFragment?.activeTodayFragment = fragment
    }

    fun isConnected(): Boolean {
        val manager = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // No active network counts as offline.
        return manager.activeNetworkInfo?.isConnected == true
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_dashboard, menu)
        return true
    }

    override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        // The item is looked up null-safely, so a menu without it is left as is.
        menu.findItem(R.id.action_find_my_tracker)?.isVisible = showFindMyTrackerMenu
        return super.onPrepareOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.action_features -> BottomSheet().show(supportFragmentManager, "FEATURES")
            R.id.action_leaderboard -> openLeaderboard(false)
            R.id.action_group_leaderboard -> openLeaderboard(true)
            R.id.action_find_my_tracker -> findMyTracker()
            R.id.action_account_settings -> startActivity(Intent(this, AccountSettingsActivity::class.java))
            // Logging out clears the session, then restarts at MainActivity as a fresh task.
            R.id.action_logout -> SessionManager(this).clearSession {
                val intent = Intent(this, MainActivity::class.java)
                intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
                startActivity(intent)
                finish()
            }
            else -> return super.onOptionsItemSelected(item)
        }
        // Every handled item returns true; unknown ones go to the superclass.
        return true
    }

    private fun openLeaderboard(group: Boolean) {
        val intent = Intent(this, LeaderboardActivity::class.java)
        intent.putExtra(LeaderboardActivity.IS_GROUP_LEADERBOARD, group)
        startActivity(intent)
    }

    private fun findMyTracker() {
        // connectIfNeeded reports its outcome asynchronously through these callbacks.
        DeviceManager.getInstance(this).connectIfNeeded(object : DeviceManager.ConnectCallback {
            override fun connectProgress(device: ConnectedDevice?, message: String) {}

            override fun connectSuccess(device: ConnectedDevice) {
                // Buzzes only when the device is Buzzable and also a StepTracker; any other device
                // connects silently.
                if (device is Buzzable) {
                    (device as? StepTracker)?.buzzer(true)
                }
            }

            override fun connectFail(reason: DeviceManager.FailReason, message: String) {
                // A failed connect is only logged, with no message to the user.
                Log.v(TAG, "find my tracker: $message")
            }
        })
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == AppFeatureLauncher.LINK_REQUEST) {
            // Runs the pending link callback when one is set.
            AppFeatureLauncher.onLinkResponse?.invoke()
        }
    }

    companion object {
        private val TAG = DashboardActivity::class.java.simpleName
    }
}
