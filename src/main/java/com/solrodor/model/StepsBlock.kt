/*
 * Persists a block of step data with ORMLite and keeps a derived localDate string in step with
 * start: each assignment of a non-null start also rewrites localDate through fillLocalDate.
 */
package com.solrodor.model

import com.solrodor.services.stepsblock.LocalDate
import com.j256.ormlite.field.DatabaseField
import com.j256.ormlite.table.DatabaseTable
import java.util.Date

@DatabaseTable
class StepsBlock()  {

    @DatabaseField(generatedId = true)
    var localId: Int = 0

    @DatabaseField
    var id: Int = 0

    @DatabaseField
    var start: Date? = null
        set(value) {
            field = value
            // A null start leaves localDate as it was.
            if (value != null) {
                fillLocalDate(value)
            }
        }

    @DatabaseField
    var count: Int = 0

    @DatabaseField
    var duration: Int = 0

    @DatabaseField(foreign = true, foreignAutoRefresh = true)
    var attendance: Attendance? = null

    @DatabaseField
    var sourceRef: String? = null

    @DatabaseField
    var localDate: String? = null


    fun fillLocalDate(date: Date) {
        this.localDate = LocalDate(date).toString()
    }
}
