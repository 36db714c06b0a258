/*
 * Maps a ticket code row for ORMLite and Gson, holding its limits, texts, serialized config maps,
 * active window, owning event and granted tickets. isActive checks the window against the current
 * time, linkURL builds a URL from code via makeURL, and the nested FeatureIcon enum turns an icon
 * number into a snake-case name and a resource id.
 */
package com.solrodor.model

import com.google.gson.annotations.SerializedName
import com.solrodor.helpers.ImageHelper
import com.solrodor.helpers.camelToSnakeCase
import com.j256.ormlite.dao.ForeignCollection
import com.j256.ormlite.field.DataType
import com.j256.ormlite.field.DatabaseField
import com.j256.ormlite.field.ForeignCollectionField
import com.j256.ormlite.table.DatabaseTable
import java.net.URL
import java.util.Date
import java.util.HashMap

@DatabaseTable
class TicketCode : AttributeFactory {

    @DatabaseField
    val id: Int = 0

    @DatabaseField
    val dailyMax: Int = 0

    @DatabaseField
    val max: Int = 0

    @DatabaseField
    val code: String? = null

    @DatabaseField
    val name: String? = null

    /**
     * When set and exactly one ticket for this code was granted, this message is displayed instead of the description
     */
    @DatabaseField
    val participationMessage: String? = null


    /**
     * Otherwise known as description
     */
    @DatabaseField
    @SerializedName("description")
    val descr: String? = null

    @DatabaseField
    val ticketCodeType: Int = 0

    @DatabaseField
    val twitterHandle: String? = null

    @DatabaseField
    val twitterHashtag: String? = null

    @DatabaseField
    val socialMediaHandle: String? = null

    @DatabaseField
    val socialMediaHashtag: String? = null

    @DatabaseField
    val url: String? = null

    @DatabaseField
    val label: String? = null

    @DatabaseField
    val boosters: String? = null

    /**
     * Stored as one serialized blob, so the map is read and written whole rather than queried by
     * key.
     */
    @DatabaseField(dataType = DataType.SERIALIZABLE)
    val config: HashMap<String, String>? = null

    @DatabaseField(dataType = DataType.SERIALIZABLE)
    val renderedConfig: HashMap<String, String>? = null

    @DatabaseField
    val activeFrom: Date? = null

    @DatabaseField
    val activeTo: Date? = null

    @DatabaseField
    val throttleMinutes: Int = 0

    @ForeignCollectionField
    val tickets: ForeignCollection<Ticket>? = null

    @DatabaseField(foreign = true, foreignAutoRefresh = true)
    var event: Event? = null

    @DatabaseField(generatedId = true)
    private var localId: Int = 0

    /**
     * Nullable, so callers must unwrap it before passing it to iconName or iconResId.
     */
    @DatabaseField
    val featureIcon: Int? = 0



    val linkURL: URL? get() = makeURL(code, null)



    /**
     * Both bounds use strict comparisons and either may be null: with activeFrom 10:00 and
     * activeTo 12:00, a call at exactly 10:00 or 12:00 counts as active, at 12:01 it does not, and
     * a missing bound leaves that side open.
     */
    val isActive: Boolean
        get() {
            val now = Date()
            if (activeFrom != null && now < activeFrom) {
                return false
            }
            return if (activeTo != null && now > activeTo) {
                false
            } else true

        }

    enum class CodeType {
        qrScan,
        twitter,
        media,
        social,
        location,
        facebook,
        link,
        virtualRun,
        mindfulnessJournal,
        emailConnect
    }

    /**
     * iconName and iconResId index this enum by ordinal, so reordering or inserting entries
     * changes which icon a given number resolves to.
     */
    enum class FeatureIcon {
        featureScanIn,
        featureTweet,
        featureFacebook,
        featureYoga,
        featureNutrition,
        featureMeditate,
        featureLink,
        featureConnect,
        featureVirtualRun,
        featureGratitudeMedia,
        featureMindfulnessJournal,
        featureEmailConnect;

        companion object {

            /**
             * Valid ords are 0 to 11; any other value throws ArrayIndexOutOfBoundsException from
             * values().
             */
            fun iconName(ord: Int): String {
                val name = FeatureIcon.values()[ord].name
                return name.camelToSnakeCase()
            }


            fun iconResId(ord: Int): Int {
                return ImageHelper.getResId(iconName(ord))
            }
        }
    }
}
