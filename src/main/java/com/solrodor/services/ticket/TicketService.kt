/*
 * Wraps the ORMLite ticket and ticket code DAOs. Code lookups go through findTicketCode, which
 * adds a filter on the current event's id, looked up again on each query. The name-or-code and
 * active variants build on the two single-column lookups. Every method logs an SQLException and
 * returns a neutral value instead: 0, null or false.
 */
package com.solrodor.services.ticket

import android.content.Context
import android.util.Log
import com.j256.ormlite.stmt.SelectArg
import com.solrodor.model.Ticket
import com.solrodor.model.TicketCode
import com.solrodor.services.AbstractService
import com.solrodor.services.EventService
import java.sql.SQLException

/**
 * Ticket codes of the event and the tickets granted for them. Code lookups see only the codes of
 * the current event; they return null when nothing matches or the query fails.
 */
class TicketService(context: Context) : AbstractService(context) {

    /**
     * A failed count also reads as 0, so it cannot be told apart from an empty table.
     */
    val ticketCount: Int
        get() = try {
            model.ticketDao.countOf().toInt()
        } catch (e: SQLException) {
            Log.e(TAG, "Ticket count error", e)
            0
        }

    fun findTicketCodeByName(name: String): TicketCode? = findTicketCode("name", name)

    fun findTicketCodeByCode(code: String): TicketCode? = findTicketCode("code", code)

    /**
     * A theme names a feature's ticket code either by its name or by its code; the name wins.
     */
    fun findTicketCodeByNameOrCode(nameOrCode: String): TicketCode? {
        // The code query runs only when the name query returns null, which includes a failed name
        // query.
        return findTicketCodeByName(nameOrCode) ?: findTicketCodeByCode(nameOrCode)
    }

    /**
     * Like findTicketCodeByNameOrCode, but null when the code is outside its active period.
     */
    fun findActiveTicketCodeByNameOrCode(nameOrCode: String): TicketCode? {
        return findTicketCodeByNameOrCode(nameOrCode)?.takeIf { it.isActive }
    }

    /**
     * The first ticket code of the given type (the ordinal of TicketCode.CodeType).
     */
    fun findTicketCodeByType(type: Int): TicketCode? {
        return try {
            // type is an Int and is compared directly; the string lookups bind their values
            // through SelectArg.
            model.ticketCodeDao.queryBuilder().where().eq("ticketCodeType", type).and().eq(EVENT_COLUMN, currentEventId).queryForFirst()
        } catch (e: SQLException) {
            Log.e(TAG, "Ticket code query by type error", e)
            null
        }
    }

    /**
     * The ticket granted for this code with this value, if any.
     */
    fun findTicketByValue(value: String, code: TicketCode): Ticket? {
        return try {
            // Not filtered by event: the code argument already pins the ticket to one code,
            // matched by its id in the foreign column.
            model.ticketDao.queryBuilder().where()
                    .eq("value", SelectArg(value))
                    .and().eq(TICKET_CODE_COLUMN, code)
                    .queryForFirst()
        } catch (e: SQLException) {
            Log.e(TAG, "Ticket query by value error", e)
            null
        }
    }

    /**
     * Stores a granted ticket; its id stays 0 until the server has it.
     */
    fun createTicket(ticket: Ticket): Boolean {
        return try {
            model.ticketDao.create(ticket)
            true
        } catch (e: SQLException) {
            Log.e(TAG, "Ticket could not be saved", e)
            false
        }
    }

    /**
     * Tickets the server does not have yet (id 0).
     */
    fun findUnsynchronizedTickets(): List<Ticket>? {
        return try {
            // An empty list means every ticket is synchronized, while null means the query failed.
            model.ticketDao.queryBuilder().where().eq("id", 0).query()
        } catch (e: SQLException) {
            Log.e(TAG, "Unsynchronized tickets query error", e)
            null
        }
    }

    /**
     * Removes the codes of every event, not only the current one.
     */
    fun deleteAllTicketCodes(): Boolean {
        return try {
            model.ticketCodeDao.deleteBuilder().delete()
            true
        } catch (e: SQLException) {
            Log.e(TAG, "Ticket codes delete all error", e)
            false
        }
    }

    /**
     * Removes all tickets, synchronized or not.
     */
    fun deleteAllTickets(): Boolean {
        return try {
            model.ticketDao.deleteBuilder().delete()
            true
        } catch (e: SQLException) {
            Log.e(TAG, "Tickets delete all error", e)
            false
        }
    }

    /**
     * Without a current event the id is 0, so code lookups then match only codes stored with event
     * id 0.
     */
    private val currentEventId: Int
        get() = EventService(context).currentEvent?.id ?: 0

    private fun findTicketCode(column: String, value: String): TicketCode? {
        return try {
            // SelectArg binds the value as a query argument instead of writing it into the SQL
            // text.
            model.ticketCodeDao.queryBuilder().where().eq(column, SelectArg(value)).and().eq(EVENT_COLUMN, currentEventId).queryForFirst()
        } catch (e: SQLException) {
            Log.e(TAG, "Ticket code query by $column error", e)
            null
        }
    }

    companion object {
        private val TAG = TicketService::class.java.simpleName

        /** ORMLite's column for Ticket.ticketCode, the foreign ticket code. */
        private const val TICKET_CODE_COLUMN = "ticketCode_id"

        /** ORMLite's column for TicketCode.event. */
        private const val EVENT_COLUMN = "event_id"
    }
}
