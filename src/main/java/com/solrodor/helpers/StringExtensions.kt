/*
 * Converts camelCase identifiers to snake_case with a single regex replacement followed by
 * lowercasing.
 */
package com.solrodor.helpers

/**
 * A capital needs a lowercase letter or a digit before it, so "step2Count" gives "step2_count" but
 * "URLValue" gives "urlvalue".
 */
private val camelHump = Regex("([a-z0-9])([A-Z])")

/**
 * "featureScanIn" becomes "feature_scan_in".
 */
fun String.camelToSnakeCase(): String = replace(camelHump, "$1_$2").lowercase()
