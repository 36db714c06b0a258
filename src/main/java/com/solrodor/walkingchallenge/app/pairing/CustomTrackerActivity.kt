/*
 * Opens the custom tracker pairing screen. Its title comes from the theme's bracelet title, and
 * the ResetTrackerOnPair extra, defaulting to false, is copied into a new
 * CustomTrackerActivityFragment.
 */
package com.solrodor.walkingchallenge.app.pairing

import android.os.Bundle
import android.util.Log
import com.solrodor.services.ThemeService
import com.solrodor.walkingchallenge.app.BluetoothActivity
import com.solrodor.walkingchallenge.app.R

class CustomTrackerActivity : BluetoothActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setupTitle()

        val resetTrackerOnPair = intent.getBooleanExtra("ResetTrackerOnPair", false)
        Log.v(TAG, "starting activity, resetTrackerOnPair = $resetTrackerOnPair")

        // A fragment is built on every onCreate but added only on first creation. After recreation
        // the restored fragment is kept, and this new one and its flag are discarded.
        val fragment = CustomTrackerActivityFragment()
        fragment.resetTrackerOnPair = resetTrackerOnPair

        setContentView(R.layout.activity_pair)
        if(savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                    .add(R.id.container, fragment)
                    .commit()
        }
    }

    /**
     * Set the title based on the custom bracelet title if available, defaulting to "Pair Tracker"
     * otherwise
     */
    private fun setupTitle() {
        val themeService = ThemeService(this)
        val braceletTitle = themeService.currentTheme.braceletTitle
        val title = braceletTitle?.let { "$it Tracker" } ?: "Pair Tracker"
        setTitle(title)
    }

    companion object {
        private var TAG = CustomTrackerActivity::class.java.simpleName
    }
}
