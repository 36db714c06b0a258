/*
 * An ORMLite row for the signed-in user, which Gson also writes and reads as the body of the user
 * requests, so every non-null field, stored or not, travels to and from the backend under its own
 * name. The foreign attendance and device are stored as their ids and loaded with the user.
 */
package com.solrodor.model

import com.j256.ormlite.field.DatabaseField
import com.j256.ormlite.table.DatabaseTable

/**
 * The app's user as the backend knows it. The id is the backend's. Passwords and the activation
 * code are only sent, never stored.
 */
@DatabaseTable
class User {

    /**
     * The backend id is the primary key and is not generated, so createOrUpdate on a user whose id
     * is already present replaces that row.
     */
    @DatabaseField(id = true)
    var id: Int = 0

    @DatabaseField
    var email: String? = null

    @DatabaseField
    var firstName: String? = null

    @DatabaseField
    var lastName: String? = null

    @DatabaseField
    var companyName: String? = null

    @DatabaseField
    var jobTitle: String? = null

    @DatabaseField
    var custom1: String? = null

    @DatabaseField
    var custom2: String? = null

    @DatabaseField
    var custom3: String? = null

    @DatabaseField
    var custom4: String? = null

    @DatabaseField
    var custom5: String? = null

    /**
     * The labels of custom1..custom5 as the theme names them, comma separated.
     */
    @DatabaseField
    var _customLabels: String? = null

    @DatabaseField
    var group: String? = null

    @DatabaseField
    var nickName: String? = null

    @DatabaseField
    var country: String? = null

    @DatabaseField
    var countryCode2: String? = null

    /**
     * Kilometers when true, miles otherwise.
     */
    @DatabaseField
    var metric: Boolean = false

    var password: String? = null

    var passwordConfirmation: String? = null

    var activationCode: String? = null

    @DatabaseField(foreign = true, foreignAutoRefresh = true)
    var activeAttendance: Attendance? = null

    /**
     * Loaded from the stored Device on read; the device's backend id is kept apart in
     * pairedDeviceId.
     */
    @DatabaseField(foreign = true, foreignAutoRefresh = true)
    var pairedDevice: Device? = null

    /**
     * The backend id of the paired device; 0 when none.
     */
    @DatabaseField
    var pairedDeviceId: Int = 0
}
