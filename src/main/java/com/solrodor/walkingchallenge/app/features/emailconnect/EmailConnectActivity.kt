/*
 * Resolves the ticket code for the feature named in the launching intent and stores it on the view
 * model shared with the form. It then titles the screen from that code's label and adds the form
 * once.
 */
package com.solrodor.walkingchallenge.app.features.emailconnect

import android.os.Bundle
import androidx.lifecycle.ViewModelLazy
import com.solrodor.helpers.AppFeature
import com.solrodor.helpers.AppFeatureManager
import com.solrodor.walkingchallenge.app.ThemeableActivity
import com.solrodor.walkingchallenge.app.features.emailconnect.ui.emailconnect.EmailConnectFragment
import com.solrodor.walkingchallenge.app.features.emailconnect.ui.emailconnect.EmailConnectViewModel

/**
 * Hosts EmailConnectFragment; the view model it shares with the fragment gets the ticket code of the `feature`
 * extra, whose config the form shows.
 */
class EmailConnectActivity : ThemeableActivity(), AppFeatureManager {

    private val viewModel: EmailConnectViewModel by ViewModelLazy(
        EmailConnectViewModel::class,
        EmailConnectActivityViewModelStore(this)::invoke,
        EmailConnectActivityViewModelFactory(this)::invoke
    )

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val feature = intent.getSerializableExtra("feature") as? AppFeature
        // Resolved only while the view model holds no ticket code. A missing extra, a value that
        // is not an AppFeature, or a feature absent from getEnabledFeatures leaves it null.
        if (viewModel.ticketCode == null) {
            viewModel.ticketCode = feature?.let { getEnabledFeatures()[it]?.invoke() }
        }
        viewModel.ticketCode?.label?.let { title = it }

        // On recreation the fragment manager brings back the existing form, so a new one is added
        // only on first creation.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                .replace(android.R.id.content, EmailConnectFragment.newInstance())
                .commit()
        }
    }
}
