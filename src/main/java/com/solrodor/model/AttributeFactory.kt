/*
 * An interface whose default methods parse raw strings into typed values; implementing classes
 * such as Theme call them from their getters.
 */
package com.solrodor.model

import android.graphics.Color
import java.net.MalformedURLException
import java.net.URL

/**
 * Turns the raw strings the backend sends (URLs, "#RRGGBB" colours) into typed attribute values.
 * A missing or malformed value gives the default.
 */
interface AttributeFactory {

    fun makeURL(value: String?, defaultValue: URL?): URL? {
        if (value.isNullOrBlank()) return defaultValue
        return try {
            // Surrounding whitespace is trimmed first. A string without a known protocol throws
            // MalformedURLException and yields the default.
            URL(value.trim())
        } catch (e: MalformedURLException) {
            defaultValue
        }
    }

    fun makeColor(value: String?, defaultValue: Int): Int {
        if (value.isNullOrBlank()) return defaultValue
        return try {
            // Color.parseColor also accepts "#AARRGGBB" and some colour names; anything else
            // throws IllegalArgumentException and yields the default.
            Color.parseColor(value.trim())
        } catch (e: IllegalArgumentException) {
            defaultValue
        }
    }
}
