/*
 * Shows one day's step count with chevrons for moving to the previous or next day, and reports
 * taps and readiness to the host activity through DailyStepsDelegate. The host must implement that
 * interface, and the fragment must carry ARG_STEPCOUNT and ARG_DATE arguments; onCreateView reads
 * them, fills in the labels and calls ready for today's page only, after which the host can push
 * new counts with updateCount.
 */
package com.solrodor.walkingchallenge.app.dashboard

import android.app.Activity
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.solrodor.helpers.Formatters
import com.solrodor.services.stepsblock.LocalDate
import com.solrodor.walkingchallenge.app.R

class DailyStepsFragment: Fragment() {
    private var delegate:DailyStepsDelegate? = null
    private var count = 0
    private var dateLabel: TextView? = null
    private var stepcountButton: Button? = null
    private var isToday = false
    private var leftChevron: ImageView? = null
    private var rightChevron: ImageView? = null

    var isSyncing = false
        private set

    override fun onAttach(activity: Activity) {
        super.onAttach(activity)
        Log.i(TAG, "Attaching fragment")
        // A host that does not implement the delegate fails here with a ClassCastException naming
        // the activity.
        delegate = try {
            activity as DailyStepsDelegate
        } catch (e: ClassCastException) {
            assert(false)
            throw ClassCastException("$activity must implement DailyStepsDelegate")
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // Retaining the instance keeps these fields across configuration changes instead of
        // rebuilding the fragment.
        retainInstance = true
        val view = inflater.inflate(R.layout.fragment_daily_steps, container, false)
        Log.i(TAG, "Creating fragment with arguments $arguments")
        stepcountButton = view.findViewById(R.id.stepcount)
        // The button must be found first because updateCount writes to it; missing arguments throw
        // here.
        updateCount(arguments!!.getInt(ARG_STEPCOUNT))
        val dateString = arguments!!.getString(ARG_DATE)
        isToday = LocalDate(dateString).isToday
        dateLabel = view.findViewById(R.id.date)
        // adjustAppearance may replace this label with "Start" when today has no steps.
        dateLabel!!.text = if (isToday) "Today's Steps" else dateString
        leftChevron = view.findViewById(R.id.leftchevron)
        rightChevron = view.findViewById(R.id.rightchevron)
        adjustAppearance()
        leftChevron!!.setOnClickListener {
            Log.v(TAG, "left chevron clicked")
            delegate?.onPreviousClick(this@DailyStepsFragment)
        }
        rightChevron!!.setOnClickListener {
            Log.v(TAG, "right chevron clicked")
            delegate?.onNextClick(this@DailyStepsFragment)
        }
        // Only today's page reports ready, so past-day pages never receive live updates through
        // this path.
        if (delegate != null && isToday) {
            delegate!!.ready(this)
        }
        return view
    }

    /**
     * This requires onCreateView to have run. It does not re-run adjustAppearance: after the
     * "Start"/"Walking" placeholder is shown, updateCount(1234) replaces the button text with the
     * formatted number, but the label stays "Start".
     */
    fun updateCount(count: Int) {
        this.count = count
        stepcountButton!!.text = Formatters.stepsFormatter().format(this.count.toLong())
    }

    /**
     * Calls on a past day's page are ignored, so isSyncing stays false there.
     */
    fun showSyncStatus(on: Boolean) {
        if (isToday) {
            isSyncing = on
        }
    }

    /**
     * Today's page hides the next-day chevron and earlier days show it; the left chevron is never
     * changed here.
     */
    private fun adjustAppearance() {
        if (isToday) {
            if (count == 0) {
                dateLabel!!.text = "Start"
                stepcountButton!!.text = "Walking"
            }
            rightChevron!!.visibility = View.GONE
        } else {
            rightChevron!!.visibility = View.VISIBLE
        }
    }

    interface DailyStepsDelegate {
        fun onPreviousClick(fragment: DailyStepsFragment)
        fun onNextClick(fragment: DailyStepsFragment)
        fun ready(fragment: DailyStepsFragment)
    }

    companion object {
        private val TAG = DailyStepsFragment::class.java.simpleName
        const val ARG_STEPCOUNT = "stepcount"
        const val ARG_DATE = "date"
    }
}
