/*
 * Resolves the ticket code for the intent's feature, shows its label as the title and its
 * description above a text field, and hands the written text to grantTicket on submit.
 * verifyTicket runs from onStart and may disable submit.
 */
package com.solrodor.walkingchallenge.app.features.mindfulnessjournal

import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.activity.viewModels
import androidx.fragment.app.FragmentActivity
import com.solrodor.helpers.AppFeature
import com.solrodor.helpers.AppFeatureManager
import com.solrodor.helpers.Dialogs
import com.solrodor.helpers.RequiresTicketCode
import com.solrodor.walkingchallenge.app.R
import com.solrodor.walkingchallenge.app.ThemeableActivity

/**
 * A journal entry for the ticket code of the `feature` extra (its description is the prompt); submitting grants
 * the ticket with the entry as its value. An empty entry is ignored.
 */
class MindfulnessJournalActivity : ThemeableActivity(), AppFeatureManager, RequiresTicketCode {

    override var okDialog: Dialogs.OkDialog? = null
    override var errorDialog: Dialogs.ErrorDialog? = null
    /**
     * Returns this activity to the RequiresTicketCode members.
     */
    override val fragmentActivity: FragmentActivity?
        get() = this
    override val viewModel: MindfulnessJournalViewModel by viewModels()

    private lateinit var submitButton: Button

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_mindfulness_journal)

        val feature = intent.getSerializableExtra("feature") as? AppFeature
        // The view model from viewModels() outlives configuration changes, so the lookup runs only
        // while no ticket code is held.
        if (viewModel.ticketCode == null) {
            viewModel.ticketCode = feature?.let { getEnabledFeatures()[it]?.invoke() }
        }
        viewModel.ticketCode?.label?.let { title = it }
        viewModel.ticketCode?.descr?.let { findViewById<TextView>(R.id.instructions).text = it }

        val entry = findViewById<EditText>(R.id.journalEntry)
        submitButton = findViewById(R.id.submitButton)
        submitButton.setOnClickListener {
            val text = entry.text.toString()
            // isNotBlank also drops entries made only of spaces or line breaks; the text is passed
            // as typed, untrimmed.
            if (text.isNotBlank()) {
                grantTicket(text)
            }
        }
    }

    override fun onStart() {
        super.onStart()
        // Runs on every start. The block it passes only disables submit, and nothing here enables
        // it again.
        verifyTicket { submitButton.isEnabled = false }
    }
}
