/*
 * Holds the journal's ticket code, unset at first, and starts with both the ticket award and its
 * verification still needed.
 */
package com.solrodor.walkingchallenge.app.features.mindfulnessjournal

import androidx.lifecycle.ViewModel
import com.solrodor.helpers.TicketCodeViewModel
import com.solrodor.model.TicketCode

class MindfulnessJournalViewModel : ViewModel(), TicketCodeViewModel {
    override var ticketCode: TicketCode? = null
    override var needsTicketAward: Boolean = true
    override var needsTicketVerification: Boolean = true
}
