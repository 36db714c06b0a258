/*
 * Wraps a ComponentActivity as a no-argument function that returns the activity's default
 * ViewModelProvider.Factory, read afresh on each call.
 */
package com.solrodor.walkingchallenge.app.features.emailconnect

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelProvider

class EmailConnectActivityViewModelFactory(private val activity: ComponentActivity)
        : () -> ViewModelProvider.Factory {
    override fun invoke() = activity.defaultViewModelProviderFactory
}
