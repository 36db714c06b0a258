/*
 * Scales step counts by a fixed stride into kilometres or miles, using Double arithmetic so large
 * counts do not overflow.
 */
package com.solrodor.helpers

/**
 * Converts step counts to distances with an average stride of 0.762 m (2.5 ft).
 */
object DistanceHelpers {
    private const val STRIDE_METERS = 0.762
    private const val METERS_PER_MILE = 1609.344

    /**
     * 10,000 steps give 7,620 m, which is 7.62 km or about 4.73 miles.
     */
    fun stepsToKilometers(steps: Int): Double = steps * STRIDE_METERS / 1000.0

    fun stepsToMiles(steps: Int): Double = steps * STRIDE_METERS / METERS_PER_MILE
}
