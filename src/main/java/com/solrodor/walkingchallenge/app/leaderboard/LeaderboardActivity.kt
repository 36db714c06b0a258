/*
 * Reads which board to show from the intent, titles the screen accordingly, and adds the list
 * fragment on first creation.
 */
package com.solrodor.walkingchallenge.app.leaderboard

import android.os.Bundle
import com.solrodor.walkingchallenge.app.ThemeableActivity

/**
 * Hosts [LeaderboardActivityFragment]; the dashboard chooses the personal or the group board
 * with the [IS_GROUP_LEADERBOARD] extra.
 */
class LeaderboardActivity : ThemeableActivity() {

    var isGroupLeaderboard = false
        private set

    override fun onCreate(savedInstanceState: Bundle?) {
        // Read before super.onCreate, so the flag is already set when that call restores
        // fragments. A missing extra means the personal board.
        isGroupLeaderboard = intent.getBooleanExtra(IS_GROUP_LEADERBOARD, false)
        super.onCreate(savedInstanceState)
        title = if (isGroupLeaderboard) "Group Leaderboard" else "Leaderboard"

        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                .add(android.R.id.content, LeaderboardActivityFragment())
                .commit()
        }
    }

    companion object {
        const val IS_GROUP_LEADERBOARD = "IsGroupLeaderboard"
    }
}
