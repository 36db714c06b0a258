/*
 * Lists the events from EventService, sorted by compareEvents, and lets the user pick one to make
 * current. A tap stores the chosen event and enables Next. Next goes through
 * validateSelectedEvent, which either installs the event at once or first asks for its activation
 * code in a password dialog whose OK installs it. Installing makes the event current, then
 * restarts MainActivity in a fresh task and closes this one.
 */
package com.solrodor.walkingchallenge.app.eventselection

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.ListView
import androidx.fragment.app.Fragment
import com.solrodor.helpers.Dialogs
import com.solrodor.model.Event
import com.solrodor.services.EventService
import com.solrodor.walkingchallenge.app.MainActivity
import com.solrodor.walkingchallenge.app.R

class EventSelectionFragment : Fragment() {
    companion object {
        protected var TAG = EventSelectionFragment::class.java.simpleName
    }

    private lateinit var nextButton: Button
    private var selectedEvent: Event? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {

        // Inflate the layout for this fragment
        val rootView = inflater.inflate(R.layout.fragment_event_selection, container, false)
        // With no activity, or no events from the service, the bare layout is returned with no
        // adapter or listeners.
        val activity = this.activity ?: return rootView
        val eventService = EventService(activity)
        val events = eventService.allEvents ?: return rootView
        // The list is sorted once when the view is built, and the adapter shows this list, so list
        // positions index into the sorted order.
        val sortedEvents = events.sortedWith( { t0: Event, t1: Event -> compareEvents(t0, t1) } )

        nextButton = rootView.findViewById(R.id.nextButton)
        val eventsAdapter = ArrayAdapter(activity, android.R.layout.simple_list_item_1, sortedEvents)
        val eventList = rootView.findViewById<ListView>(R.id.eventList)
        eventList.setOnItemClickListener { adapterView, _, position, _ -> selectEvent(adapterView, position)}
        eventList.adapter = eventsAdapter
        nextButton.setOnClickListener { validateSelectedEvent() }
        return rootView
    }

    private fun compareEvents( t0: Event, t1: Event): Int {
        // Compare primarily on priority (higher priority wins)
        // Fall back to start time (older events wins)
        // Finally, sort by name ascending, ignoring case
        val priorityOrder = Integer.compare(t0.priority, t1.priority) // Larger priority sorts first
        if (priorityOrder != 0)
            // Negating makes the order descending: priorities 5 and 2 give a compare of 1, negated
            // to -1, so the priority-5 event sorts first.
            return -priorityOrder
        else {
            // This is reached only on equal priority, where start time and then title must be
            // non-null or the !! throws.
            val startOrder = t0.startTime!!.compareTo(t1.startTime)
            return if (startOrder != 0)
                startOrder
            else
                t0.title!!.compareTo(t1.title!!, ignoreCase = true)
        }
    }

    private fun selectEvent( adapterView: AdapterView<*>, position: Int ) {
        nextButton.isEnabled = true
        // getItemAtPosition reads from the sorted adapter list. This is the only place
        // selectedEvent is set, and validateSelectedEvent unwraps it with !!.
        selectedEvent = adapterView.getItemAtPosition(position) as Event
    }

    private fun validateSelectedEvent() {
        val event = selectedEvent!!
        if (event.needsActivitionCodeCheck) {
            val dialog = Dialogs.PasswordDialog().setMessage(
                "Enter Activation Code",
                "This challenge requires an activation code",
                event.activationCode
            )
            dialog.delegate = object : Dialogs.DialogDelegate {
                override fun onOk() {
                    installSelectedEvent()
                }

                override fun onCancel() {
                    /* Do nothing */
                }
            }
            // The dialog is shown only while attached to an activity; cancelling keeps the
            // selection, so Next can be tapped again.
            activity?.supportFragmentManager?.let { dialog.show(it, "CHECK_ACTIVATION_CODE") }
        }else
            installSelectedEvent()
    }

    private fun installSelectedEvent() {
        // Does nothing without a selected event. The cleared task means Back will not return to
        // this screen.
        selectedEvent?.let { event ->
            EventService().makeCurrent(event)
            activity?.let {
                val intent = Intent(it, MainActivity::class.java).apply { flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK }
                startActivity(intent)
                it.finish()
            }
        }
    }
}
