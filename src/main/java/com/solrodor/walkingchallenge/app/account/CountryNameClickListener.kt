/*
 * Pairs every ISO country code with its display name and shows the names, sorted, as an alert
 * dialog list. The clicked index points back into that same sorted list, so each name stays tied
 * to its code.
 */
package com.solrodor.walkingchallenge.app.account

import android.view.View
import androidx.appcompat.app.AlertDialog
import com.solrodor.helpers.CountryHelper
import java.util.Locale

/**
 * Opens the country picker of the account form. The picked country's name, flag and ISO code go
 * into the form's countryname, countryflag and countryCode.
 */
class CountryNameClickListener(private val fragment: AccountSettingsFragment) : View.OnClickListener {

    override fun onClick(view: View) {
        val activity = fragment.activity ?: return
        // Locale("", code) names only the region, and displayCountry uses the default locale, so
        // both names and sort order follow the device language.
        val countries = Locale.getISOCountries()
            .map { code -> code to Locale("", code).displayCountry }
            .sortedBy { it.second }
        AlertDialog.Builder(activity)
            .setTitle("Select Country")
            .setItems(countries.map { it.second }.toTypedArray()) { _, which ->
                val (code, name) = countries[which]
                // countryname and countryflag are nullable and skipped when absent, but
                // countryCode is always set.
                fragment.countryname?.text = name
                fragment.countryflag?.setImageResource(CountryHelper.getFlagImageId(activity, code))
                fragment.countryCode = code
            }
            .show()
    }
}
