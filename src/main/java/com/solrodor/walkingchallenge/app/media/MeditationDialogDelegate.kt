/*
 * Both callbacks do nothing, so OK and cancel leave the screen and its player state untouched.
 */
package com.solrodor.walkingchallenge.app.media

import com.solrodor.helpers.Dialogs

/**
 * Delegate of the meditation ticket and error dialogs: their button only closes them, the player stays on screen.
 */
class MeditationDialogDelegate : Dialogs.DialogDelegate {
    override fun onOk() {}

    override fun onCancel() {}
}
