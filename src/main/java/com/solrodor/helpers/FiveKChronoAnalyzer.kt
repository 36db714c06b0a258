/*
 * Gives feedback on a 5K time by walking an ordered list of reference times and stopping at the
 * first one the time beats.
 */
package com.solrodor.helpers

/**
 * Judges a 5K time against reference times, fastest first. A time faster than a reference earns
 * its name as feedback; times faster than the world records are not believable and are marked
 * invalid.
 */
class FiveKChronoAnalyzer {

    private class Reference(val name: String, val chrono: Chrono, val valid: Boolean)

    /**
     * The order matters. analyze returns on the first reference that is beaten, so the list must
     * run fastest first, and the fastest reference beaten decides validity.
     */
    private val references = listOf(
            Reference("the men's 5K world record", Chrono(0, 12, 35), false),
            Reference("the women's 5K world record", Chrono(0, 14, 0), false),
            Reference("the average 5K running time", Chrono(0, 35, 0), true)
    )

    /**
     * Returns the name of the fastest reference the time beats (null when it beats none) and
     * whether the time may be submitted.
     */
    fun analyze(chrono: Chrono): Pair<String?, Boolean> {
        for (reference in references) {
            // Only a strictly faster time beats a reference. For example 0:13:00 is not under
            // 0:12:35 but is under 0:14:00, so it gets the women's record name and false.
            if (chrono < reference.chrono) {
                return Pair(reference.name, reference.valid)
            }
        }
        /**
         * A time of 35:00 or more beats nothing, so it is accepted with no feedback.
         */
        return Pair(null, true)
    }
}
