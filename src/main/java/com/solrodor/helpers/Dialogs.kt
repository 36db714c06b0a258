/*
 * Groups small DialogFragment classes. Each keeps its text in plain fields set by a chained
 * setter, builds an AlertDialog or ProgressDialog in onCreateDialog, and reports button taps
 * through the shared DialogDelegate. A caller creates the fragment, calls its setter, optionally
 * assigns delegate, then calls show. Each class but PasswordDialog overrides show to commit the
 * add with state loss allowed and to log an IllegalStateException instead of throwing it. The
 * fields are not put in fragment arguments, so they hold only what was set on the current
 * instance.
 */
package com.solrodor.helpers

import android.app.Dialog
import android.app.ProgressDialog
import android.content.DialogInterface
import android.os.Bundle
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.webkit.WebView
import android.widget.EditText
import android.widget.RelativeLayout

import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager

import com.tylertech.wellnesschallenge.R

object Dialogs {
    private val TAG = Dialogs::class.java.simpleName

    /**
     * Shows a title and message with a single Ok button; that button is the only path here that
     * calls the delegate.
     */
    class OkDialog : DialogFragment() {
        private var title: String? = null
        private var message: String? = null
        var delegate: DialogDelegate? = null

        fun setMessage(title: String?, message: String?): OkDialog {
            this.title = title
            this.message = message
            return this
        }

        override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
            val builder = AlertDialog.Builder(requireActivity())
            builder.setTitle(title).setMessage(message)
                .setPositiveButton("Ok", object : DialogInterface.OnClickListener {
                    override fun onClick(dialogInterface: DialogInterface, i: Int) {
                        if (delegate != null) {
                            delegate!!.onOk()
                        }
                    }
                })
            val dialog = builder.create()
            // An outside tap does not dismiss the dialog, which keeps the Ok button as the
            // expected way out.
            dialog.setCanceledOnTouchOutside(false)
            return dialog
        }

        /**
         * Because the commit allows state loss, show can run after the host has saved its state,
         * but the dialog may then be missing after a restore.
         */
        override fun show(manager: FragmentManager, tag: String?) {
            try {
                val ft = manager.beginTransaction()
                ft.add(this, tag)
                ft.commitAllowingStateLoss()
            } catch (e: IllegalStateException) {
                Log.e(TAG, "Exception", e)
            }
        }
    }

    /**
     * Shows an HTML fragment from the caller in a WebView inside a dialog sized to the given width
     * and height.
     */
    class HtmlDialog : DialogFragment() {
        private var html: String? = null
        /**
         * Both values go to Window.setLayout, so they are pixel sizes or layout constants such as
         * MATCH_PARENT; they stay 0 unless setHtml is called.
         */
        private var width = 0
        private var height = 0

        fun setHtml(html: String?, width: Int, height: Int): HtmlDialog {
            this.html = html
            this.width = width
            this.height = height
            return this
        }

        override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
            val builder = AlertDialog.Builder(requireActivity())
            val inflater = LayoutInflater.from(context)
            val inflatedView = inflater.inflate(R.layout.html_dialog_layout, null)
            val webView = inflatedView.findViewById<WebView>(R.id.webView)
            val webSettings = webView.settings
            // With wide viewport off, the page is laid out at the WebView's own width rather than
            // a wider virtual viewport.
            webSettings.useWideViewPort = false
            val params =
                RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT)
            params.setMargins(0, 0, 0, 0)
            webView.layoutParams = params
            // The fragment is wrapped in a full page whose body has zero margin and padding and
            // hidden overflow, so it fills the view edge to edge.
            val source =
                "<html><head><meta name='viewport' content='width=device-width,initial-scale=1,maximum-scale=1'></head><body style='width:100%;height:100%;overflow:hidden;margin:0;padding:0'>$html</body></html>"
            Log.v(TAG, "Webview displaying $source")
            webView.loadData(source, "text/html; charset=UTF-8", null)
            builder.setView(inflatedView)
            return builder.create()
        }

        override fun onResume() {
            super.onResume()
            // Size and centering are applied in onResume, once the dialog exists and is shown, and
            // again on every later resume.
            val window = dialog!!.window
            window!!.setLayout(width, height)
            window.setGravity(Gravity.CENTER)
        }

        override fun show(manager: FragmentManager, tag: String?) {
            try {
                val ft = manager.beginTransaction()
                ft.add(this, tag)
                ft.commitAllowingStateLoss()
            } catch (e: IllegalStateException) {
                Log.e(TAG, "Exception", e)
            }
        }
    }

    /**
     * Asks the user to sync a tracker and offers only Cancel, which calls delegate.onCancel;
     * nothing here closes the dialog on success.
     */
    class StepSyncDialog : DialogFragment() {
        var delegate: DialogDelegate? = null

        override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
            val builder = AlertDialog.Builder(requireActivity())
            builder.setTitle("Sync your Steps").setMessage("Tap the metal part of your tracker 3x until it vibrates")
                .setNegativeButton("Cancel", object : DialogInterface.OnClickListener {
                    override fun onClick(dialogInterface: DialogInterface, i: Int) {
                        if (delegate != null) {
                            delegate!!.onCancel()
                        }
                    }
                })
            val dialog = builder.create()
            dialog.setCanceledOnTouchOutside(false)
            return dialog
        }

        override fun show(manager: FragmentManager, tag: String?) {
            try {
                val ft = manager.beginTransaction()
                ft.add(this, tag)
                ft.commitAllowingStateLoss()
            } catch (e: IllegalStateException) {
                Log.e(TAG, "Exception", e)
            }
        }
    }

    /**
     * Asks for a password and compares the typed text with the one given to setMessage; it uses
     * DialogFragment's own show, with no state-loss handling.
     */
    class PasswordDialog : DialogFragment() {
        private var title: String? = null
        private var message: String? = null
        private var password: String? = null
        var delegate: DialogDelegate? = null

        fun setMessage(
            title: String?,
            message: String?,
            password: String?,
        ): PasswordDialog {
            this.title = title
            this.message = message
            this.password = password
            return this
        }

        override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
            // Needs an attached activity; without one it throws IllegalStateException instead of
            // building a dialog.
            return activity?.let {
                // Use the Builder class for convenient dialog construction
                val builder = AlertDialog.Builder(it)

                // Get the layout inflater
                val inflater = requireActivity().layoutInflater
                val dialogView = inflater.inflate(R.layout.password_dialog, null)
                // The match is exact and case-sensitive; if setMessage was given a null password,
                // no typed text can match, so OK always ends in onCancel.
                val password = dialogView.findViewById<EditText>(R.id.password)
                // Pass null as the parent view because its going in the dialog layout
                // Inflate and set the layout for the dialog
                builder.setView(dialogView)
                    .setPositiveButton("OK") { _, _ ->
                        // Only the expected text confirms; any other text cancels.
                        if (password.text.toString() == this.password) delegate?.onOk() else delegate?.onCancel()
                    }
                    .setNegativeButton("Cancel", object : DialogInterface.OnClickListener {
                        override fun onClick(dialogInterface: DialogInterface, i: Int) {
                            // The dialog is cancelled before the delegate is told.
                            dialogInterface.cancel()
                            if (delegate != null) {
                                delegate!!.onCancel()
                            }
                        }
                    }).setTitle(title).setMessage(message)

                // Create the AlertDialog object and return it
                builder.create()
            } ?: throw IllegalStateException("Activity cannot be null")
        }
    }

    /**
     * Shows an error that always has a Cancel button, plus an Ok button only when showOkButton was
     * set.
     */
    class ErrorDialog : DialogFragment() {
        private var title: String? = null
        private var message: String? = null
        private var showOkButton = false
        var delegate: DialogDelegate? = null

        fun setErrorMessage(title: String?, message: String?, showOkButton: Boolean): ErrorDialog {
            this.title = title
            this.message = message
            this.showOkButton = showOkButton
            return this
        }

        override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
            // activity!! throws if the fragment is not attached when the dialog is built.
            val builder = AlertDialog.Builder(activity!!)
            builder.setTitle(title).setMessage(message).setNegativeButton("Cancel", object : DialogInterface.OnClickListener {
                override fun onClick(dialogInterface: DialogInterface, i: Int) {
                    if (delegate != null) {
                        delegate!!.onCancel()
                    }
                }
            })
            if (showOkButton) {
                builder.setPositiveButton("Ok", object : DialogInterface.OnClickListener {
                    override fun onClick(dialogInterface: DialogInterface, i: Int) {
                        if (delegate != null) {
                            delegate!!.onOk()
                        }
                    }
                })
            }
            return builder.create()
        }

        override fun show(manager: FragmentManager, tag: String?) {
            try {
                val ft = manager.beginTransaction()
                ft.add(this, tag)
                ft.commitAllowingStateLoss()
            } catch (e: IllegalStateException) {
                Log.e(TAG, "Exception", e)
            }
        }
    }

    /**
     * Shows a ProgressDialog with the set title and a fixed message; it has no buttons and reports
     * nothing to a delegate, and nothing here dismisses it.
     */
    class Progress : DialogFragment() {
        private var title: String? = null
        fun setProgressTitle(title: String?): Progress {
            this.title = title
            return this
        }

        override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
            val progress = ProgressDialog(activity)
            progress.setTitle(title)
            progress.setMessage("Please Wait \u2026")
            return progress
        }

        override fun show(manager: FragmentManager, tag: String?) {
            try {
                val ft = manager.beginTransaction()
                ft.add(this, tag)
                ft.commitAllowingStateLoss()
            } catch (e: IllegalStateException) {
                Log.e(TAG, "Exception", e)
            }
        }
    }

    /**
     * Receives button taps: onOk from Ok buttons and a password match, onCancel from Cancel
     * buttons and a password mismatch; outside taps call neither.
     */
    interface DialogDelegate {
        fun onCancel()
        fun onOk()
    }
}
