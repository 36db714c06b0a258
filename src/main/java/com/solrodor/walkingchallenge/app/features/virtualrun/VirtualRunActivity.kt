/*
 * Looks up the ticket code for the intent's feature and keeps it on the view model shared with
 * VirtualRunFragment. It titles the screen from the code's label and adds the fragment once.
 */
package com.solrodor.walkingchallenge.app.features.virtualrun

import android.os.Bundle
import androidx.lifecycle.ViewModelLazy
import com.solrodor.helpers.AppFeature
import com.solrodor.helpers.AppFeatureManager
import com.solrodor.walkingchallenge.app.ThemeableActivity
import com.solrodor.walkingchallenge.app.features.virtualrun.ui.main.VirtualRunFragment
import com.solrodor.walkingchallenge.app.features.virtualrun.ui.main.VirtualRunViewModel

/**
 * Hosts VirtualRunFragment; the view model it shares with the fragment gets the ticket code of the `feature` extra.
 */
class VirtualRunActivity : ThemeableActivity(), AppFeatureManager {

    private val viewModel: VirtualRunViewModel by ViewModelLazy(
        VirtualRunViewModel::class,
        VirtualRunActivityViewModelStore(this),
        VirtualRunActivityViewModelFactory(this)
    )

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val feature = intent.getSerializableExtra("feature") as? AppFeature
        // A missing or unknown feature leaves the ticket code null, and the title then stays as it
        // was.
        if (viewModel.ticketCode == null) {
            viewModel.ticketCode = feature?.let { getEnabledFeatures()[it]?.invoke() }
        }
        viewModel.ticketCode?.label?.let { title = it }

        // Skipped on recreation, so the restored fragment stays in place instead of being
        // replaced.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                .replace(android.R.id.content, VirtualRunFragment.newInstance())
                .commit()
        }
    }
}
