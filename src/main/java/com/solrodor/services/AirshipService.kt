/*
 * Reads the current theme's push settings and builds the push library's options from them.
 */
package com.solrodor.services

import android.content.Context
import com.urbanairship.AirshipConfigOptions

/**
 * Finds the push (Urban Airship) configuration of the current theme and turns it into the options
 * UAirship.takeOff needs.
 */
class AirshipService(private val context: Context) {

    /**
     * The current theme's settings (appKey, appSecret, inProduction), or null when the theme has
     * no app key.
     */
    val airshipConfig: Map<String, String>?
        get() {
            val config = ThemeService(context).currentTheme.airshipConfig ?: return null
            // A missing or blank appKey counts as no configuration, so callers can skip setup with
            // a null check.
            return if (config["appKey"].isNullOrBlank()) null else config
        }

    companion object {
        fun getAirshipConfigOptions(config: Map<String, String>): AirshipConfigOptions {
            // inProduction is true only for the text "true" in any case, and a missing entry gives
            // false. A missing appKey or appSecret is passed on as null.
            return AirshipConfigOptions.Builder()
                .setAppKey(config["appKey"])
                .setAppSecret(config["appSecret"])
                .setInProduction(config["inProduction"].toBoolean())
                .build()
        }
    }
}
