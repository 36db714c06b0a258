/*
 * currentEvent is a fresh database lookup, on every read, of the id saved by makeCurrent, so it
 * follows deletions at once. deleteAllEvents clears that id and the table, and the next allEvents
 * read reseeds the bundled events.
 */
package com.solrodor.services

import android.content.Context
import android.util.Log
import com.solrodor.helpers.ZipThemeSeeder
import com.solrodor.model.Event
import com.solrodor.walkingchallenge.app.MyApp
import java.sql.SQLException

/**
 * The stored events and the one the user takes part in. The current event is remembered by id in
 * the preferences.
 */
class EventService(context: Context = MyApp.applicationContext()) : AbstractService(context) {

    /**
     * Shared by every EventService instance, since all of them open the same preferences file.
     */
    private val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /**
     * The event made current with makeCurrent, or null when none was chosen or it is no longer
     * stored.
     */
    val currentEvent: Event?
        get() {
            // Checked first because getInt falls back to 0, which would otherwise be looked up as
            // an event id.
            if (!prefs.contains(CURRENT_EVENT_ID)) return null
            return try {
                // queryForFirst returns null when the remembered event has since been deleted.
                model.eventDao.queryBuilder().where().eq("id", prefs.getInt(CURRENT_EVENT_ID, 0)).queryForFirst()
            } catch (e: SQLException) {
                Log.e(TAG, "Current event query error", e)
                null
            }
        }

    /**
     * Every stored event, or null when the query fails. Once deleteAllEvents has emptied the table,
     * the bundled events are seeded again, so there is always a choice to make.
     */
    val allEvents: List<Event>?
        get() = try {
            var events = model.eventDao.queryForAll()
            if (events.isEmpty()) {
                ZipThemeSeeder(context).seedToModel()
                // The table is queried again after seeding; if seeding adds nothing, the empty
                // list is returned.
                events = model.eventDao.queryForAll()
            }
            events
        } catch (e: SQLException) {
            Log.e(TAG, "Events query error", e)
            null
        }

    /**
     * Stores the event (if new or changed) and makes it the current one.
     */
    fun makeCurrent(event: Event) {
        try {
            model.eventDao.createOrUpdate(event)
        } catch (e: SQLException) {
            // A failed save is only logged. The id is still remembered, and currentEvent then
            // finds no row and returns null.
            Log.e(TAG, "Event could not be saved", e)
        }
        prefs.edit().putInt(CURRENT_EVENT_ID, event.id).apply()
    }

    /**
     * Deletes every event, so there is no current event any more.
     */
    fun deleteAllEvents(): Boolean {
        // The id is forgotten first, even if the delete below fails.
        prefs.edit().remove(CURRENT_EVENT_ID).apply()
        return try {
            // A delete builder without a where clause removes every row.
            model.eventDao.deleteBuilder().delete()
            true
        } catch (e: SQLException) {
            Log.e(TAG, "Events delete all error", e)
            false
        }
    }

    companion object {
        private val TAG = EventService::class.java.simpleName
        private const val PREFS = "currentEvent"
        private const val CURRENT_EVENT_ID = "eventId"
    }
}
