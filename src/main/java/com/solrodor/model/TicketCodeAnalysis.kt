/*
 * Turns the outcome of a ticket code scan into the text shown to the user and into a stored
 * ticket. scanMessage and createTicket both branch on the TicketCodeType variant. Every variant
 * except Error goes through the same message builder and the same ticket setup. That setup copies
 * fields from the TicketCode and, when a booster is present, records it on the ticket and asks
 * StepsBlockService for a boost steps block before TicketService stores the ticket. Error yields
 * its own message and creates nothing.
 */
package com.solrodor.model

import com.solrodor.helpers.Formatters
import com.solrodor.services.stepsblock.StepsBlockService
import com.solrodor.services.ticket.TicketService
import com.solrodor.walkingchallenge.app.MyApp
import java.util.Date

class TicketCodeAnalysis {

    fun scanMessage(ticketCodeType: TicketCodeType): String {

        // The when is an expression over a sealed class, so adding a TicketCodeType variant will
        // not compile until it is handled here.
        return when (ticketCodeType) {
            is TicketCodeType.Error -> ticketCodeType.message
            is TicketCodeType.Regular -> normalTicketMessage(ticketCodeType.ticketCode, ticketCodeType.booster)
            is TicketCodeType.Social -> normalTicketMessage(ticketCodeType.ticketCode, ticketCodeType.booster)
            is TicketCodeType.Link -> normalTicketMessage(ticketCodeType.ticketCode, ticketCodeType.booster)
            is TicketCodeType.Media -> normalTicketMessage(ticketCodeType.ticketCode, ticketCodeType.booster)
            is TicketCodeType.Twitter -> normalTicketMessage(ticketCodeType.ticketCode, ticketCodeType.booster)
            is TicketCodeType.Facebook -> normalTicketMessage(ticketCodeType.ticketCode, ticketCodeType.booster)
            is TicketCodeType.VirtualRun -> normalTicketMessage(ticketCodeType.ticketCode, ticketCodeType.booster)
            is TicketCodeType.MindfulnessJournal -> normalTicketMessage(ticketCodeType.ticketCode, ticketCodeType.booster)
            is TicketCodeType.EmailConnect -> normalTicketMessage(ticketCodeType.ticketCode, ticketCodeType.booster)
        }

    }

    private fun normalTicketMessage(ticketCode: TicketCode, booster: Int?): String {
        var manualGrantMsg = ""
        val tickets = ticketCode.tickets

        // participationMessage wins only when the tickets collection is present and holds exactly
        // one ticket; otherwise descr is used, and with neither the result starts empty.
        if (ticketCode.participationMessage != null && tickets != null && tickets.size == 1) {
            manualGrantMsg = ticketCode.participationMessage
        } else if (ticketCode.descr != null) {
            manualGrantMsg = ticketCode.descr
        }

        if (booster != null) {
            return manualGrantMsg + boostMessage(booster)
        }

        return manualGrantMsg
    }

    private fun boostMessage(booster: Int): String {

        // A booster of 0 adds nothing, while a null booster never reaches this call; e.g. descr
        // "Walk" with booster 1500 gives "Walk", a newline, then the congratulation with 1500
        // formatted by stepsFormatter.
        if (booster != 0) {
            return "\nCongratulations, your step count for today has been boosted by " +
                    Formatters.stepsFormatter().format(booster) + " steps"
        }

        return ""
    }

    fun createTicket(ticketCodeType: TicketCodeType, attendance: Attendance?, value: String? = null) {
        val ticketService = TicketService(MyApp.applicationContext())
        val ticket = Ticket()

        ticket.grantTime = Date()
        ticket.attendance = attendance
        ticket.id = 0


        // Error returns here, before any steps block or ticket is created.
        when (ticketCodeType) {
            is TicketCodeType.Regular -> {

                setupTicket(ticket, ticketCodeType.ticketCode, ticketCodeType.booster)
            }
            is TicketCodeType.Social -> {

                setupTicket(ticket, ticketCodeType.ticketCode, ticketCodeType.booster)
                // Overrides the code that initTicket wrote into value; a non-null value argument
                // below overrides both.
                ticket.value = ticketCodeType.value
            }
            is TicketCodeType.Link -> setupTicket(ticket, ticketCodeType.ticketCode, ticketCodeType.booster)
            is TicketCodeType.Media -> setupTicket(ticket, ticketCodeType.ticketCode, ticketCodeType.booster)
            is TicketCodeType.Twitter -> setupTicket(ticket, ticketCodeType.ticketCode, ticketCodeType.booster)
            is TicketCodeType.Facebook -> setupTicket(ticket, ticketCodeType.ticketCode, ticketCodeType.booster)
            is TicketCodeType.VirtualRun -> setupTicket(ticket, ticketCodeType.ticketCode, ticketCodeType.booster)
            is TicketCodeType.MindfulnessJournal -> setupTicket(ticket, ticketCodeType.ticketCode, ticketCodeType.booster)
            is TicketCodeType.EmailConnect -> setupTicket(ticket, ticketCodeType.ticketCode, ticketCodeType.booster)
            is TicketCodeType.Error -> return
        }

        if (value != null) {
            ticket.value = value
        }

        ticketService.createTicket(ticket)

    }

    private fun setupTicket(newTicket: Ticket, ticketCode: TicketCode, booster: Int?) {
        initTicket(newTicket, ticketCode)

        // A booster of 0 is still non-null, so it also creates a boost steps block; the block is
        // made before the ticket is handed to TicketService.
        if (booster != null) {
            newTicket.booster = booster
            createBoostStepsBlock(booster, ticketCode)
        }

    }

    private fun initTicket(ticket: Ticket, ticketCode: TicketCode) {
        ticket.value = ticketCode.code
        ticket.ticketCode = ticketCode
        ticket.ticketType = ticketCode.ticketCodeType
        ticket.ticketCodeId = ticketCode.id
        ticket.config = ticketCode.renderedConfig
    }

    private fun createBoostStepsBlock(booster: Int, ticketCode: TicketCode) {
        val stepsBlockService = StepsBlockService(MyApp.applicationContext())

        // The source text records the code name and the size of tickets as read now, before this
        // ticket is stored; e.g. an unnamed code with two tickets gives "boost, ticket_code:
        // <notset>, seq: 2".
        stepsBlockService.createBoostStepsBlock(booster,
                "boost, ticket_code: " +
                        (ticketCode.name ?: "<notset>") +
                        ", seq: " +
                        (ticketCode.tickets?.size ?: 0)
        )
    }
}
