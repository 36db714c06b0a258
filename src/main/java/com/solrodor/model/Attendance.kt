/*
 * An ORMLite row that links a user profile to an event. Both links are stored as foreign ids and
 * loaded as whole objects when the row is queried.
 */
package com.solrodor.model

import com.j256.ormlite.field.DatabaseField
import com.j256.ormlite.table.DatabaseTable

/**
 * A user's participation in an event. The id is the backend's; uuid identifies the attendee in
 * connect codes.
 */
@DatabaseTable
class Attendance {

    /**
     * With id = true, the value set before create is the key and nothing is generated, so a second
     * create with the same id fails.
     */
    @DatabaseField(id = true)
    var id: Int = 0

    @DatabaseField
    var uuid: String? = null

    /**
     * Only the event's id is stored. Without foreignAutoCreate, the Event row has to be stored on
     * its own.
     */
    @DatabaseField(foreign = true, foreignAutoRefresh = true)
    var event: Event? = null

    /**
     * Stored along with the attendance when it is new (foreignAutoCreate).
     */
    @DatabaseField(foreign = true, foreignAutoRefresh = true, foreignAutoCreate = true)
    var userProfileFacade: UserProfileFacade? = null
}
