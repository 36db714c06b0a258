/*
 * Switches a view between enabled and disabled, and ties its opacity to that state.
 */
package com.solrodor.helpers

import android.view.View

/**
 * The alpha of a disabled view, which is 40% opaque.
 */
private const val DISABLED_ALPHA = 0.4f

/**
 * Makes the view clickable again and fully opaque.
 */
fun View.enable() {
    isEnabled = true
    alpha = 1f
}

/**
 * Makes the view ignore clicks and dims it, so the disabled state can be seen.
 */
fun View.disable() {
    isEnabled = false
    alpha = DISABLED_ALPHA
}
