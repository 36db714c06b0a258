/*
 * Colours the action bar from ThemeService right after super.onCreate; a screen without a support
 * action bar is left alone. primaryColorId goes straight to ColorDrawable as the colour value.
 */
package com.solrodor.walkingchallenge.app

import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.solrodor.services.ThemeService

/**
 * Base of the app's screens: the action bar takes the current theme's primary colour.
 */
open class ThemeableActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        applyTheme()
    }

    private fun applyTheme() {
        val color = ThemeService(this).currentTheme.primaryColorId
        supportActionBar?.setBackgroundDrawable(ColorDrawable(color))
    }
}
