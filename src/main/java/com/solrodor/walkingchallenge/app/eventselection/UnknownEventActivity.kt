/*
 * Shows the screen for choosing an event, under a fixed English title.
 */
package com.solrodor.walkingchallenge.app.eventselection

import android.os.Bundle
import com.solrodor.walkingchallenge.app.R
import com.solrodor.walkingchallenge.app.ThemeableActivity

/**
 * Started by MainActivity when no event is current. Its layout holds EventSelectionFragment.
 */
class UnknownEventActivity : ThemeableActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Set before the content view, with the same text on every launch and not taken from
        // resources.
        title = "Select Your Event"
        setContentView(R.layout.activity_unknown_event)
    }
}
