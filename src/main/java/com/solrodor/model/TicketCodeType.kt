/*
 * Lists the outcomes of handling a ticket code as a sealed hierarchy, so exhaustive when
 * expressions such as scanMessage must cover every case.
 */
package com.solrodor.model

sealed class TicketCodeType {
    class Regular(val ticketCode: TicketCode, val booster: Int?) : TicketCodeType()
    class Link(val ticketCode: TicketCode, val booster: Int?) : TicketCodeType()
    /**
     * Only Social carries a value, which createTicket stores on the ticket in place of the code.
     */
    class Social(val ticketCode: TicketCode, val value: String, val booster: Int?) : TicketCodeType()
    class Media(val ticketCode: TicketCode, val booster: Int?) : TicketCodeType()
    class Twitter(val ticketCode: TicketCode, val booster: Int?) : TicketCodeType()
    class Facebook(val ticketCode: TicketCode, val booster: Int?) : TicketCodeType()
    class VirtualRun(val ticketCode: TicketCode, val booster: Int?) : TicketCodeType()
    class MindfulnessJournal(val ticketCode: TicketCode, val booster: Int?) : TicketCodeType()
    class EmailConnect(val ticketCode: TicketCode, val booster: Int?) : TicketCodeType()
    /**
     * ticketCode may be null here, and scanMessage returns message unchanged.
     */
    class Error(val ticketCode: TicketCode?, val message: String) : TicketCodeType()
}
