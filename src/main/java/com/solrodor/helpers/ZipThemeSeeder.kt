/*
 * Opens a zip from the assets and parses each known JSON entry with the REST layer's Gson. The
 * results are stored through the shared model's DAOs. Entries are handled in the order the zip
 * lists them, and unknown entry names are skipped. Every seeding step only adds rows, so running
 * it again leaves stored rows as they are.
 */
package com.solrodor.helpers

import android.content.Context
import android.util.Log
import com.solrodor.model.Event
import com.solrodor.model.HekaModel
import com.solrodor.model.ModelManager
import com.solrodor.model.Theme
import com.solrodor.model.TicketCode
import com.solrodor.model.rest.RestModel
import java.io.IOException
import java.sql.SQLException
import java.util.zip.ZipInputStream

/**
 * Seeds the events, themes and ticket codes bundled with the app into the local model. They come
 * from assets/themes.zip, whose events.json, themes.json and ticket_codes.json each hold a JSON
 * array in the backend's form. Stored events and themes are kept: only events not stored yet are added, and a theme only
 * when its event has none, so an installed (downloaded) theme is not replaced.
 */
class ZipThemeSeeder(private val context: Context) {

    fun seedToModel() {
        val model = ModelManager.getInstance(context).model
        try {
            // use closes the zip, and with it the asset stream, even when seeding throws.
            ZipInputStream(context.assets.open(ZIP)).use { zip ->
                var entry = zip.nextEntry
                while (entry != null) {
                    when (entry.name) {
                        // readBytes reads only up to the end of the current entry, so the next
                        // nextEntry call goes on to the following one.
                        EVENTS -> seedEvents(model, zip.readBytes().toString(Charsets.UTF_8))
                        THEMES -> seedThemes(model, zip.readBytes().toString(Charsets.UTF_8))
                        TICKET_CODES -> seedTicketCodes(model, zip.readBytes().toString(Charsets.UTF_8))
                    }
                    entry = zip.nextEntry
                }
            }
        } catch (e: IOException) {
            // A failure stops the loop, but rows stored before it stay, because no transaction
            // wraps the seeding; a later run adds whatever is still missing.
            Log.e(TAG, "Bundled themes could not be read", e)
        } catch (e: SQLException) {
            Log.e(TAG, "Bundled themes could not be stored", e)
        }
    }

    private fun seedEvents(model: HekaModel, json: String) {
        val events = RestModel.GSON.fromJson(json, Array<Event>::class.java)
        for (event in events) {
            // createIfNotExists looks up the id first, so a stored event with the same id keeps
            // its stored fields.
            model.eventDao.createIfNotExists(event)
        }
    }

    private fun seedThemes(model: HekaModel, json: String) {
        val themes = RestModel.GSON.fromJson(json, Array<Theme>::class.java)
        for (theme in themes) {
            // This counts the stored themes of the event. If the zip holds two themes for one
            // event, the first is stored, and the second then sees a count of 1 and is skipped.
            val stored = model.themeDao.queryBuilder().where().eq("eventId", theme.eventId).countOf()
            if (stored == 0L) {
                // createOrUpdate keys on the theme id, so a stored theme with the same id under
                // another event would be overwritten.
                model.themeDao.createOrUpdate(theme)
                Log.v(TAG, "seeded theme ${theme.id} of event ${theme.eventId}")
            }
        }
    }

    /** Adds each bundled ticket code (of any event) whose backend id is not stored yet. */
    private fun seedTicketCodes(model: HekaModel, json: String) {
        for (ticketCode in RestModel.GSON.fromJson(json, Array<TicketCode>::class.java)) {
            if (model.ticketCodeDao.queryForEq("id", ticketCode.id).isEmpty()) {
                model.ticketCodeDao.create(ticketCode)
            }
        }
    }

    companion object {
        private val TAG = ZipThemeSeeder::class.java.simpleName
        /**
         * The asset path relative to the assets folder. It is public, while the entry names stay
         * private.
         */
        const val ZIP = "themes.zip"
        private const val EVENTS = "events.json"
        private const val THEMES = "themes.json"
        private const val TICKET_CODES = "ticket_codes.json"
    }
}
