/*
 * Lists the dashboard's current step sums by handing them to a new HistoryAdapter each time
 * refresh is called. The parent DashboardActivityFragment learns of this list in onAttach.
 */
package com.solrodor.walkingchallenge.app.history

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.ListFragment
import androidx.fragment.app.activityViewModels
import com.solrodor.walkingchallenge.app.dashboard.DashboardActivityFragment
import com.solrodor.walkingchallenge.app.dashboard.DashboardActivityViewModel
import com.solrodor.walkingchallenge.app.databinding.FragmentHistoryListBinding

/**
 * The dashboard's list tab: one row per day of the step sums the dashboard presents, newest first.
 */
class HistoryListFragment : ListFragment() {

    /**
     * Scoped to the activity, so this fragment and the dashboard read the same currentSums.
     */
    private val viewModel: DashboardActivityViewModel by activityViewModels()

    override fun onAttach(context: Context) {
        super.onAttach(context)
        (parentFragment as? DashboardActivityFragment)?.setHistoryListFragment(this)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return FragmentHistoryListBinding.inflate(inflater, container, false).root
    }

    fun refresh() {
        // requireContext throws if the fragment is detached, so refresh has to be called while
        // attached.
        listAdapter = HistoryAdapter(requireContext(), viewModel.currentSums)
    }
}
