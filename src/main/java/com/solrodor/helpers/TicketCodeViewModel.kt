/*
 * A contract for view models that hold a ticket code together with two flags for pending ticket
 * work.
 */
package com.solrodor.helpers

import com.solrodor.model.TicketCode

/**
 * A view model of a bonus feature: its ticket code and whether a ticket is still to be verified or
 * awarded (RequiresTicketCode clears each flag when it acts on it).
 */
interface TicketCodeViewModel {
    var ticketCode: TicketCode?
    var needsTicketAward: Boolean
    var needsTicketVerification: Boolean
}
