/*
 * Maps a country code to its lowercase flag resource id, using the flag_aq resource when getResId
 * returns -1.
 */
package com.solrodor.helpers

import android.content.Context

import java.util.Locale

object CountryHelper : ImageHelper() {
    var TAG = CountryHelper::class.java.simpleName

    @JvmStatic
    fun getFlagImageId(context: Context?, countryCode: String): Int {
        val imageId = getResId("flag_" + countryCode.lowercase(Locale.ENGLISH))
        return imageId.takeIf { it != -1 } ?: getResId("flag_aq")
    }
}
