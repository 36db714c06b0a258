/*
 * Draws one bar per stored step sum, scaled so the largest sum reaches the top of the chart area.
 * The parent DashboardActivityFragment finds this fragment through onAttach and pushes data in
 * with setStepSums and highlightAndShow. Both setters only store the value and invalidate the
 * chart. Calls made before the view exists or after it is destroyed are therefore kept and drawn
 * by the next view.
 */
package com.solrodor.walkingchallenge.app.dashboard

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.solrodor.helpers.Formatters
import com.solrodor.services.ThemeService
import com.solrodor.services.stepsblock.StepSums

/**
 * The dashboard's trend tab: a bar chart of the daily step sums, oldest day on the left. The day
 * shown in the pager is highlighted and its step count written above its bar.
 */
class HistoryGraphFragment : Fragment() {

    private var chart: BarChartView? = null
    private var stepSums = StepSums()
    /**
     * -1 highlights no bar, and an index at or past the number of sums also matches none.
     */
    private var highlighted = -1

    override fun onAttach(context: Context) {
        super.onAttach(context)
        (parentFragment as? DashboardActivityFragment)?.setGraphFragment(this)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = BarChartView(requireContext())
        chart = view
        return view
    }

    override fun onDestroyView() {
        super.onDestroyView()
        chart = null
    }

    fun setStepSums(sums: StepSums) {
        stepSums = sums
        chart?.invalidate()
    }

    fun highlightAndShow(position: Int) {
        highlighted = position
        chart?.invalidate()
    }

    /**
     * Inner, so every onDraw reads the fragment's current stepSums and highlighted rather than a
     * copy taken at creation.
     */
    inner class BarChartView(context: Context) : View(context) {
        private val density = resources.displayMetrics.density
        private val barPaint = Paint(Paint.ANTI_ALIAS_FLAG)
        private val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.rgb(0x21, 0x21, 0x21)
            textSize = 12 * density
            textAlign = Paint.Align.CENTER
        }
        private val barColor = Color.rgb(0xB0, 0xBE, 0xC5)
        private val highlightColor = ThemeService(context).currentTheme.primaryColorId

        override fun onDraw(canvas: Canvas) {
            super.onDraw(canvas)
            val count = stepSums.size()
            if (count == 0) return

            val values = LongArray(count) { stepSums[stepSums.getDateAtIndex(it)]!!.toLong() }
            // The floor of 1 avoids dividing by zero when every day has 0 steps; all bars then
            // stay flat at the bottom.
            val max = values.maxOrNull()!!.coerceAtLeast(1)
            val labelSpace = textPaint.textSize * 1.5f
            val padding = 8 * density
            // With density 2 and height 300: text size 24, label space 36, padding 16, so chart
            // height is 248. A bar at max spans 36 to 284, and one at half max spans 160 to 284.
            val chartHeight = height - labelSpace - padding
            // Width 416 with 4 days gives slot 96 and gap 19.2, so bar 0 runs from 25.6 to 102.4.
            val slot = (width - 2 * padding) / count
            val gap = slot * 0.2f

            for (index in 0 until count) {
                val left = padding + index * slot + gap / 2
                val right = left + slot - gap
                val top = labelSpace + chartHeight * (1 - values[index].toFloat() / max)
                barPaint.color = if (index == highlighted) highlightColor else barColor
                canvas.drawRect(left, top, right, height - padding, barPaint)
                if (index == highlighted) {
                    // The baseline sits half a text height above the bar top, so a full-height
                    // bar's label has its baseline at 24 when the text size is 24.
                    canvas.drawText(Formatters.stepsFormatter().format(values[index]),
                        (left + right) / 2, top - textPaint.textSize / 2, textPaint)
                }
            }
        }
    }
}
