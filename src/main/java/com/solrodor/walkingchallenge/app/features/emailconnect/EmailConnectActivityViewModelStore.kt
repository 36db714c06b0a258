/*
 * Wraps a ComponentActivity as a Function0 that returns the activity's ViewModelStore, read afresh
 * on each invoke.
 */
package com.solrodor.walkingchallenge.app.features.emailconnect

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelStore
import kotlin.jvm.functions.Function0

class EmailConnectActivityViewModelStore(private val activity: ComponentActivity)
    : Function0<ViewModelStore> {
    override fun invoke() = activity.viewModelStore
}
