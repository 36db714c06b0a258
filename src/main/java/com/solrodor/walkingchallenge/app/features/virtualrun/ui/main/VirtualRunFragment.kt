/*
 * Lets the user pick a finishing time on three wheels and checks it before allowing submission.
 * Each wheel change builds a Chrono from all three current values and stores it in the
 * activity-scoped VirtualRunViewModel. It then runs FiveKChronoAnalyzer on that Chrono to set the
 * feedback text and to enable or disable the submit button. The pickers start at 0:45:00, and the
 * view model is seeded with the same Chrono, so a submit before any change sends that time.
 * Submitting passes the chosen Chrono's description to grantTicket.
 */
package com.solrodor.walkingchallenge.app.features.virtualrun.ui.main

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.NumberPicker
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.activityViewModels
import com.solrodor.helpers.Chrono
import com.solrodor.helpers.Dialogs
import com.solrodor.helpers.FiveKChronoAnalyzer
import com.solrodor.helpers.RequiresTicketCode
import com.solrodor.walkingchallenge.app.R
import com.solrodor.walkingchallenge.app.ThemeableFragment

class VirtualRunFragment : ThemeableFragment(), RequiresTicketCode {

    lateinit var hoursPicker:NumberPicker
    lateinit var minutesPicker:NumberPicker
    lateinit var secondsPicker:NumberPicker

    lateinit var feedback:TextView
    lateinit var submitButton:Button

    /**
     * Scoped to the host activity, so the selected time and ticket state outlive this fragment's
     * view and are shared with the activity.
     */
    override val viewModel: VirtualRunViewModel by activityViewModels()

    override var okDialog: Dialogs.OkDialog? = null

    override var errorDialog: Dialogs.ErrorDialog? = null

    /**
     * Null while the fragment is not attached to an activity.
     */
    override val fragmentActivity: FragmentActivity?
        get() = activity

    companion object {
        fun newInstance() = VirtualRunFragment()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val rootView = inflater.inflate(R.layout.virtual_run_fragment, container, false)

        feedback = rootView.findViewById(R.id.feedback)

        initializeSubmit(rootView)
        initializePickers(rootView)
        return rootView
    }

    /**
     * One instance is created per picker, but it ignores which picker fired and rereads all three
     * values, so the stored Chrono always matches the wheels.
     */
    private inner class PickerValueListener: NumberPicker.OnValueChangeListener {
        override fun onValueChange(picker: NumberPicker?, oldVal: Int, newVal: Int) {
            viewModel.selectedChrono =  Chrono(hoursPicker.value,minutesPicker.value,secondsPicker.value)

            // The analyzer yields a nullable message and a validity flag; the !! holds because
            // selectedChrono was assigned on the line above.
            val (feedbackMessage,validTime) = FiveKChronoAnalyzer().analyze(viewModel.selectedChrono!!)
            // Cleared first so that a null message leaves no stale text from an earlier selection.
            feedback.text = ""
            feedbackMessage?.let {
                feedback.text = "You beat $it"
                // Only an invalid time that also has a message gets the extra verify-or-reselect
                // line.
                if(!validTime)
                {
                    feedback.text = "${feedback.text}\nContact info@company.example to verify your time or please re-select"
                }
            }
            // The button follows the validity flag even when no message is shown.
            submitButton.isEnabled = validTime

        }
    }

    private fun initializePickers(rootView: View) {

        hoursPicker = rootView.findViewById(R.id.hours)
        minutesPicker = rootView.findViewById(R.id.minutes)
        secondsPicker = rootView.findViewById(R.id.seconds)

        hoursPicker.minValue = 0
        // Hours run from 0 to 3; with wrapping off, scrolling stops at an end instead of jumping
        // from 3 back to 0.
        hoursPicker.maxValue = 3
        hoursPicker.value = 0
        hoursPicker.wrapSelectorWheel = false
        hoursPicker.setOnValueChangedListener(PickerValueListener())

        minutesPicker.minValue = 0
        minutesPicker.maxValue = 59
        minutesPicker.value = 45
        minutesPicker.wrapSelectorWheel = false
        minutesPicker.setOnValueChangedListener(PickerValueListener())

        secondsPicker.minValue = 0
        secondsPicker.maxValue = 59
        secondsPicker.value = 0
        secondsPicker.wrapSelectorWheel = false
        secondsPicker.setOnValueChangedListener(PickerValueListener())

        // Mirrors the picker defaults of 0:45:00, because setting values in code does not fire the
        // change listener.
        viewModel.selectedChrono = Chrono(0,45,0)
    }

    private fun initializeSubmit(rootView: View) {
        submitButton = rootView.findViewById(R.id.submit_button)
        submitButton.setOnClickListener {
            submitChrono()
        }
        themeWidget(submitButton)
    }

    private fun submitChrono() {
        // Does nothing if no time is selected or its description is null.
        viewModel.selectedChrono?.description?.let {
            grantTicket(it)
        }
    }
}
