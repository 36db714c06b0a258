/*
 * Picks the screen to open after registration or login and returns its activity class for the
 * caller to start.
 */
package com.solrodor.helpers

import com.solrodor.model.Event
import com.solrodor.model.User
import com.solrodor.walkingchallenge.app.dashboard.DashboardActivity
import com.solrodor.walkingchallenge.app.pairing.ChooseTrackerActivity

object ActivityNavigator {

    /**
     * The screen that follows registration or login: tracker pairing while the user still needs a
     * tracker, else the dashboard. Events without steps need no tracker.
     */
    fun navigateForSetup(event: Event, user: User): Class<*> {
        // A stored paired device skips pairing, even for an event that counts steps.
        return if (event.hasNoSteps || user.pairedDevice != null) {
            DashboardActivity::class.java
        } else {
            ChooseTrackerActivity::class.java
        }
    }
}
