/*
 * Hosts a leaderboard list. It uses GroupLeaderboardAdapter when the host LeaderboardActivity asks
 * for the group board, and LeaderboardAdapter otherwise. Data is refreshed on pull-to-refresh, on
 * every resume, and once more 3 seconds after each resume through a coroutine that onPause
 * cancels. All refreshes go through a Refreshable cast, so an adapter without that interface is
 * never refreshed.
 */
package com.solrodor.walkingchallenge.app.leaderboard

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ListAdapter
import android.widget.ListView
import androidx.fragment.app.Fragment
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.solrodor.walkingchallenge.app.R
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class LeaderboardActivityFragment : Fragment() {

    private lateinit var listView: ListView
    private var adapter: ListAdapter? = null
    private var refreshTask: Job? = null
    private lateinit var swipeContainer: SwipeRefreshLayout
    
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_leaderboard, container, false)
        listView = view.findViewById<ListView>(R.id.contentList)
        // Select the right leaderboard based on activity passed in
        val activity = (activity as? LeaderboardActivity)
        // Any other host activity falls back to the individual LeaderboardAdapter.
        adapter = if (activity != null) {
            if (activity.isGroupLeaderboard) GroupLeaderboardAdapter(requireContext()) else LeaderboardAdapter(
                requireContext()
            )
        } else {
            LeaderboardAdapter(requireContext())
        }
        listView.adapter = adapter

        // Init pull to refresh
        swipeContainer = view.findViewById(R.id.swipeContainer)
        // refresh only starts an asynchronous query, so the spinner is hidden at once rather than
        // when new data arrives.
        swipeContainer.setOnRefreshListener(object : SwipeRefreshLayout.OnRefreshListener {
            override fun onRefresh() {
                Log.d(TAG, "Pull to refresh. Refreshing leaderboard")
                (adapter as? Refreshable)?.refresh()
                swipeContainer.setRefreshing(false)
            }
        })

        return view
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
    }

    /**
     * A group adapter has already queried in its constructor, so the first resume issues a second
     * query straight away.
     */
    override fun onResume() {
        super.onResume()

        // Refresh data
        Log.v(TAG, "Refreshing")
        (adapter as? Refreshable)?.refresh()

        // Set timer to refresh data
        refreshTask = GlobalScope.launch {
            delay(3000)
            (adapter as? Refreshable)?.refresh()
        }
    }

    override fun onPause() {
        // Cancelling stops the pending delayed refresh if the fragment pauses within those 3
        // seconds; the next onResume starts a new job.
        super.onPause()

        // Cancel active job
        refreshTask?.cancel()
    }


    companion object {
        private var TAG = LeaderboardActivityFragment::class.java.simpleName
    }
}
