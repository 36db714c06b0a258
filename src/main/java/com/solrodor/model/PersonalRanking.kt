/*
 * A plain holder with no table mapping. chrono is a String, not a parsed Chrono.
 */
package com.solrodor.model

/**
 * The user's place in the event's ranking; chrono is the best 5K time of a run event.
 */
class PersonalRanking {
    var rank: Int = 0
    var stepCount: Int = 0
    var scanCount: Int = 0
    var chrono: String? = null
}
