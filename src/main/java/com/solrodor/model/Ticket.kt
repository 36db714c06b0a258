/*
 * An ORMLite table of granted bonuses. Each row ties a ticket code to an attendance, holding the
 * code as its backend id, as its type ordinal and as a foreign TicketCode, along with the grant
 * time, the recorded value and an optional booster and settings.
 */
package com.solrodor.model

import com.j256.ormlite.field.DataType
import com.j256.ormlite.field.DatabaseField
import com.j256.ormlite.table.DatabaseTable
import java.util.Date
import java.util.HashMap

/**
 * A bonus granted for a ticket code. localId keys the row; id is the backend's, 0 until synced.
 */
@DatabaseTable
class Ticket {

    @DatabaseField(generatedId = true)
    var localId: Int = 0

    @DatabaseField
    var id: Int = 0

    @DatabaseField
    var grantTime: Date? = null

    /**
     * The code's text, or what the feature records (e.g. the connected attendees' UUIDs or a 5K
     * time).
     */
    @DatabaseField
    var value: String? = null

    /**
     * TicketCode.CodeType ordinal of the code.
     */
    @DatabaseField
    var ticketType: Int = 0

    /**
     * Backend id of the ticket code.
     */
    @DatabaseField
    var ticketCodeId: Int = 0

    @DatabaseField
    var booster: Int? = null

    /**
     * ORMLite stores the map in one column with Java serialization, which needs a Serializable
     * type such as HashMap.
     */
    @DatabaseField(dataType = DataType.SERIALIZABLE)
    var config: HashMap<String, String>? = null

    @DatabaseField(foreign = true, foreignAutoRefresh = true)
    var ticketCode: TicketCode? = null

    @DatabaseField(foreign = true, foreignAutoRefresh = true)
    var attendance: Attendance? = null
}
