/*
 * Shows the email-connect screen and takes part in the ticket-code flow through
 * RequiresTicketCode. onCreateView binds the view model to the layout under the view's lifecycle,
 * so LiveData changes reach the views, and it wires Send to grantTicket. onStart first lets the
 * view model fill its fields from the ticket config, then calls verifyTicket with a block that
 * disables Send. That order puts the config text in place before verification starts.
 */
package com.solrodor.walkingchallenge.app.features.emailconnect.ui.emailconnect

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.databinding.DataBindingUtil
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.activityViewModels
import com.solrodor.helpers.Dialogs
import com.solrodor.helpers.RequiresTicketCode
import com.solrodor.walkingchallenge.app.R
import com.solrodor.walkingchallenge.app.ThemeableFragment
import com.solrodor.walkingchallenge.app.databinding.EmailConnectFragmentBinding

class EmailConnectFragment : ThemeableFragment(), RequiresTicketCode {

    companion object {
        fun newInstance() = EmailConnectFragment()
    }

    private lateinit var binding : EmailConnectFragmentBinding
    override var okDialog: Dialogs.OkDialog? = null
    override var errorDialog: Dialogs.ErrorDialog? = null
    override val fragmentActivity: FragmentActivity?
        get() = activity
    /**
     * activityViewModels shares one instance among fragments of the same activity, so a ticketCode
     * set elsewhere in that activity is seen here.
     */
    override val viewModel: EmailConnectViewModel by activityViewModels()
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        binding = DataBindingUtil.inflate(inflater, R.layout.email_connect_fragment, container, false)
        binding.viewmodel = viewModel
        binding.lifecycleOwner = viewLifecycleOwner
        // The code is read at click time, not at inflate time, and may be null.
        binding.sendButton.setOnClickListener { grantTicket(viewModel.ticketCode?.code) }
        themeWidget(binding.sendButton)

        return binding.root
    }

    override fun onStart() {
        super.onStart()
        viewModel.start()
        verifyTicket { binding.sendButton.isEnabled = false }
    }
}
