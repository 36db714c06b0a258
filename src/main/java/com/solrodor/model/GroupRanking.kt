/*
 * A plain holder with no ORMLite mapping, not a table of the local database.
 */
package com.solrodor.model

/**
 * A row of an event's group leaders list; stepCount is the group's average.
 */
class GroupRanking {
    var rank: Int = 0
    var name: String? = null
    var stepCount: Int = 0
}
