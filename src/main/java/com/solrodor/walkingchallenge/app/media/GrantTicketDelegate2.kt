package com.solrodor.walkingchallenge.app.media

import com.solrodor.helpers.Dialogs

/**
 * Delegate of the meditation error dialog: its button only closes it.
 */
class GrantTicketDelegate2 : Dialogs.DialogDelegate {
    override fun onOk() {}

    override fun onCancel() {}
}
