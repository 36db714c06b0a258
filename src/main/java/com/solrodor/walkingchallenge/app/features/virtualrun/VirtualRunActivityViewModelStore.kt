/*
 * Returns the activity's own ViewModelStore on each call, so ViewModels resolved through it share
 * the activity's scope.
 */
package com.solrodor.walkingchallenge.app.features.virtualrun

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelStore

class VirtualRunActivityViewModelStore(private val activity:ComponentActivity) : () -> ViewModelStore {
    override fun invoke(): ViewModelStore {
        return activity.viewModelStore
    }
}
