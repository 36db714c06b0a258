/*
 * Activity that hosts the scan fragment. It applies the theme's scan title when there is one,
 * keeps a single fragment in the content container and forwards the menu's mode toggle to it.
 */
package com.solrodor.walkingchallenge.app.scanqr

import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import com.solrodor.services.ThemeService
import com.solrodor.walkingchallenge.app.R
import com.solrodor.walkingchallenge.app.ThemeableActivity

/**
 * Hosts ScanQRActivityFragment. Its menu toggles between automatic scanning and manual mode (photo button); themes
 * that scan by text input have no camera and no toggle.
 */
class ScanQRActivity : ThemeableActivity() {

    private lateinit var fragment: ScanQRActivityFragment

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // When the theme has no scan title, the activity keeps its default title.
        ThemeService(this).currentTheme?.scanTitle?.let { title = it }

        // After the activity is recreated, the fragment manager has already restored the fragment
        // into android.R.id.content, so it is looked up first. A new one is created and placed
        // there only when none exists.
        fragment = supportFragmentManager.findFragmentById(android.R.id.content) as? ScanQRActivityFragment
            ?: ScanQRActivityFragment().also {
                supportFragmentManager.beginTransaction().replace(android.R.id.content, it).commit()
            }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        if (ThemeService(this).currentTheme?.scanUsesTextInput == true) {
            // Returning false shows no menu, so text-input themes have no item that could call
            // toggleMode.
            return false
        }
        menuInflater.inflate(R.menu.menu_scan_qr, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Any other item goes to the default handling.
        if (item.itemId == R.id.action_toggle_mode) {
            fragment.toggleMode()
            return true
        }
        return super.onOptionsItemSelected(item)
    }
}
