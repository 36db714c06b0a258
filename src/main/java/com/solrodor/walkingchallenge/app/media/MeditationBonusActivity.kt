/*
 * Puts MeditationBonusActivityFragment in the content area, adding it on first creation only.
 */
package com.solrodor.walkingchallenge.app.media

import android.os.Bundle
import com.solrodor.walkingchallenge.app.ThemeableActivity

/**
 * Hosts MeditationBonusActivityFragment, which finds the theme's meditation ticket code itself.
 */
class MeditationBonusActivity : ThemeableActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // After recreation the fragment manager restores the existing fragment, so none is added
        // here.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                .replace(android.R.id.content, MeditationBonusActivityFragment())
                .commit()
        }
    }
}
