package com.solrodor.model

/**
 * The outcome of analysing a ticket code.
 */
class TicketCodeEvent(val ticketCodeType: TicketCodeType)
