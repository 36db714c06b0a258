/*
 * Holds the email screen's texts as LiveData, with defaults only for the instructions and the
 * button text. start copies the values stored under instructions, from, to, subject, body and
 * button in the ticket's renderedConfig. Both ticket flags start true.
 */
package com.solrodor.walkingchallenge.app.features.emailconnect.ui.emailconnect

import android.view.View
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.solrodor.helpers.TicketCodeViewModel
import com.solrodor.model.TicketCode

class EmailConnectViewModel: ViewModel(), TicketCodeViewModel {
    override var ticketCode: TicketCode? = null
    override var needsTicketAward: Boolean = true
    override var needsTicketVerification: Boolean = true
    var instructions = MutableLiveData("Contact the sponsor to earn bonus points during the challenge.")
    var from = MutableLiveData<String>()
    var to = MutableLiveData<String>()
    var subject = MutableLiveData<String>()
    var body = MutableLiveData<String>()
    var sendMessage = MutableLiveData("Email this message to the Sponsor")
    val sendVisibility = MutableLiveData(View.VISIBLE)

    fun start() {
        ticketCode?.let {
            val config = it.renderedConfig
            // Without a ticket or a rendered config, every field keeps its default or stays empty.
            if (config != null) {
                instructions.value = config["instructions"]
                from.value = config["from"]
                to.value = config["to"]
                subject.value = config["subject"]
                body.value = config["body"]
                sendMessage.value = config["button"]
            }
        }
    }
}
