/*
 * A plain holder with no table mapping; stepCount and chrono are kept as given, unformatted.
 */
package com.solrodor.model

/**
 * A row of an event's leaders list; chrono is set for run events.
 */
class Ranking {
    var rank: Int = 0
    var nickName: String? = null
    var countryCode2: String? = null
    var stepCount: Int = 0
    var chrono: String? = null
}
