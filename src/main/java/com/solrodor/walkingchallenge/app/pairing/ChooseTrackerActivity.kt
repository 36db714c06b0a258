/*
 * Hosts the tracker-choice screen and finishes connection flows that hand off to another activity
 * and return a result. The fragment stores the tracker it is connecting in pairingDevice, and
 * onActivityResult uses that field to resume the right tracker. For a server-connected tracker, a
 * successful result calls its pending connection handler. For Google Fit, a successful sign-in
 * starts connect again, and any other result shows a failure dialog. The action bar skip item
 * opens the dashboard without pairing.
 */
package com.solrodor.walkingchallenge.app.pairing

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import com.solrodor.devices.ConnectedDevice
import com.solrodor.devices.GoogleFitApiStepTracker
import com.solrodor.devices.ServerConnectedTracker
import com.solrodor.helpers.Dialogs
import com.solrodor.walkingchallenge.app.BluetoothActivity
import com.solrodor.walkingchallenge.app.R
import com.solrodor.walkingchallenge.app.dashboard.DashboardActivity

class ChooseTrackerActivity : BluetoothActivity() {
    /**
     * Must be set before a tracker's connect starts so onActivityResult can find it; while it is
     * null, or of a type that doesn't match the request code, the as? casts fail and no result is
     * acted on.
     */
    var pairingDevice: ConnectedDevice? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_personal_tracker)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        Log.d(TAG, "Called onActivityResult(), requestCode: $requestCode, resultCode: $resultCode")
        // Result of a server connected tracker's connection flow
        if (requestCode == ServerConnectedTracker.REQUEST_CODE) {
            (pairingDevice as? ServerConnectedTracker)?.let {
                // Only RESULT_OK resumes the pending connection; any other result code drops it
                // silently, so the connection handler is never called.
                if (resultCode == Activity.RESULT_OK) {
                    Log.v(TAG, "Calling callPendingConnectHandler() device: ${it.getName()}" )
                    it.callPendingConnectionHandler()
                }
            }
        }

        // Result of the Google Fit sign in
        if (requestCode == GoogleFitApiStepTracker.REQUEST_CODE){
            (pairingDevice as? GoogleFitApiStepTracker)?.let {
                Log.v(TAG, "Restarting connect after Google Fit authentication")

                if (resultCode == Activity.RESULT_OK) {
                    it.connect(null)
                } else {
                    // Any result other than RESULT_OK, including the user backing out of sign-in,
                    // shows this dialog and does not retry.
                    val dialog = Dialogs.OkDialog()
                    dialog.setMessage("Google Fit Connection Issue", "Sign In Failed")
                    dialog.show(supportFragmentManager, "SIGN_IN_FAILED")
                }
            }
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Inflate the menu; this adds items to the action bar if it is present.
        menuInflater.inflate(R.menu.menu_pair, menu)

        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Handle action bar item clicks here.
        when(item.itemId) {
            R.id.action_skip -> {
                Log.d(TAG, "Skip action")
                // The dashboard is started on top of this activity and this screen is not
                // finished, unlike gotoDashboard in the fragment.
                val intent = Intent(this, DashboardActivity::class.java)
                startActivity(intent)
            }
            else -> {
                Log.wtf(TAG, "Unanticipated menu action")
            }
        }

        // The superclass result is returned for every item, including skip, rather than true.
        return super.onOptionsItemSelected(item)
    }

    companion object {
        protected var TAG = ChooseTrackerActivity::class.java.simpleName
    }
}
