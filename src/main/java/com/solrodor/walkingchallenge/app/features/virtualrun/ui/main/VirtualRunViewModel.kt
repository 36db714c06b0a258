/*
 * Holds the chosen run time and the ticket state read by VirtualRunFragment; the defaults ask for
 * a ticket award without verification.
 */
package com.solrodor.walkingchallenge.app.features.virtualrun.ui.main

import androidx.lifecycle.ViewModel
import com.solrodor.helpers.Chrono
import com.solrodor.helpers.TicketCodeViewModel
import com.solrodor.model.TicketCode

class VirtualRunViewModel : ViewModel(), TicketCodeViewModel {

    var selectedChrono:Chrono? = null

    override var ticketCode: TicketCode? = null

    override var needsTicketVerification: Boolean = false
    override var needsTicketAward: Boolean = true

}
