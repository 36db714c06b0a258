/*
 * Shows daily step totals from a StepSums with the newest day first. Each row gives the date, the
 * step count and a distance in kilometers or miles, chosen by the current profile's metric flag.
 * getView turns a list position into a reversed index into sums. It then reuses or inflates a row,
 * keeping its text views in a Cell stored as the view's tag.
 */
package com.solrodor.walkingchallenge.app.history

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView
import com.solrodor.helpers.DistanceHelpers
import com.solrodor.helpers.Formatters
import com.solrodor.services.stepsblock.StepSums
import com.solrodor.services.user.UserService
import com.solrodor.walkingchallenge.app.R
import java.text.SimpleDateFormat
import java.util.Locale

class HistoryAdapter(private val context: Context, private val sums: StepSums) : BaseAdapter() {

    private val inflater: LayoutInflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

    override fun getCount(): Int {
        return sums.size()
    }

    override fun getItem(position: Int): Any? {
        return null
    }

    override fun getItemId(position: Int): Long {
        return 0
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        // Reverse order
        val date = sums.getDateAtIndex(sums.size() - position - 1)
        val cell: Cell
        val view: View

        // Only a freshly inflated row needs its views looked up; the Cell kept in the tag lets
        // recycled rows skip findViewById.
        if (convertView == null) {
            cell = Cell()
            view = inflater.inflate(R.layout.history_row, null)
            cell.dateView = view.findViewById<TextView>(R.id.historydate)
            cell.stepsView = view.findViewById<TextView>(R.id.historystepcount)
            cell.milesView = view.findViewById<TextView>(R.id.historymiles)
            view.tag = cell
        }
        else{
            cell = convertView.tag as Cell
            view = convertView
        }

        val fmt = SimpleDateFormat("MMM dd")
        // Gives the abbreviated month and day, upper-cased in the default locale.
        cell.dateView?.text = fmt.format(date.dateValue).uppercase(Locale.getDefault())

        // The !! throws if sums has no value for a date it returned from its own index.
        var steps = sums.get(date)!!.toInt()
        cell.stepsView?.text = "${Formatters.stepsFormatter().format(steps)} Steps"

        // With no current profile, the distance text is not written at all.
        UserService(context).currentProfile?.let {
            val formatter = Formatters.distanceFormatter()
            // Only an explicit true selects kilometers; a null flag falls through to miles.
            if (it.metric == true) {
                cell.milesView?.text = "${formatter.format(DistanceHelpers.stepsToKilometers(steps))} Kilometers"
            }
            else {
                cell.milesView?.text = "${formatter.format(DistanceHelpers.stepsToMiles(steps))} Miles"
            }
        }


        return view
    }

    /**
     * Holder for one row's three text views, stored in the row's tag.
     */
    class Cell{
        var dateView: TextView? = null
        var stepsView: TextView? = null
        var milesView: TextView? = null
    }
}
