/*
 * Supplies the host activity's default ViewModel factory on each call, as a function object
 * accepted where a factory lambda is expected.
 */
package com.solrodor.walkingchallenge.app.features.virtualrun

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelProvider

class VirtualRunActivityViewModelFactory(private val activity:ComponentActivity) : () -> ViewModelProvider.Factory {
    override fun invoke(): ViewModelProvider.Factory {
        return activity.defaultViewModelProviderFactory
    }
}
