package com.solrodor.walkingchallenge.app.media

import com.solrodor.helpers.Dialogs

/**
 * Delegate of the meditation ticket's dialog: its button only closes it, the player stays on screen.
 */
class GrantTicketDelegate1 : Dialogs.DialogDelegate {
    override fun onOk() {}

    override fun onCancel() {}
}
