/*
 * An ORMLite row that holds one serialized map of named figures.
 */
package com.solrodor.model

import com.j256.ormlite.field.DataType
import com.j256.ormlite.field.DatabaseField
import com.j256.ormlite.table.DatabaseTable
import java.util.HashMap

/**
 * The user's personal figures from the backend by name (e.g. "bmi"). Only one row is kept.
 */
@DatabaseTable
class PersonalStat {

    @DatabaseField(generatedId = true)
    var localId: Int = 0

    /**
     * SERIALIZABLE stores the whole map as one Java-serialized blob, so single keys cannot be
     * queried. The field is a HashMap because the column needs a Serializable type.
     */
    @DatabaseField(dataType = DataType.SERIALIZABLE)
    var stat: HashMap<String, String>? = null
}
