/*
 * An ORMLite table of an attendance's profile settings, keyed only by a locally generated id, with
 * no backend id field.
 */
package com.solrodor.model

import com.j256.ormlite.field.DatabaseField
import com.j256.ormlite.table.DatabaseTable

/**
 * The profile settings of an attendance: distance unit and the label of the user's group.
 */
@DatabaseTable
class UserProfileFacade {

    @DatabaseField(generatedId = true)
    var localId: Int = 0

    /**
     * Kilometers when true, miles otherwise.
     */
    @DatabaseField
    var metric: Boolean = false

    @DatabaseField
    var groupLabel: String? = null
}
