/*
 * Gives a pager one DailyStepsFragment per day held in a StepSums, passing each page its date as a
 * string and its step count as arguments. setStepSums swaps in new sums and asks the pager to
 * refresh. Because getItemPosition always answers POSITION_NONE, every live page is rebuilt from
 * the new sums. restoreState is empty, so the base class never brings back saved page state.
 */
package com.solrodor.walkingchallenge.app.dashboard

import android.os.Bundle
import android.os.Parcelable
import android.util.Log
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter
import com.solrodor.services.stepsblock.StepSums

class DailyStepsPageAdapter(fm: FragmentManager): FragmentStatePagerAdapter(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
    companion object
    {
        private val TAG = DailyStepsPageAdapter::class.java.simpleName
    }
    private var stepSums: StepSums = StepSums()
    fun setStepSums(sums: StepSums) {
        Log.v(TAG, "setStepSums")
        stepSums = sums
        try {
            notifyDataSetChanged()
        } catch (ignore: IllegalStateException) {
            // Ignored; the new sums are kept in stepSums.
        }
    }
    override fun getItem(position: Int): Fragment {
        val fragment = DailyStepsFragment()
        val args = Bundle()
        val date = stepSums.getDateAtIndex(position)
        // Each index below getCount is expected to give a date that has a sum; if the lookup
        // yields null, the !! throws.
        val count = stepSums[date]!!.toInt()
        args.putString(DailyStepsFragment.ARG_DATE, date.toString())
        args.putInt(DailyStepsFragment.ARG_STEPCOUNT, count)
        fragment.arguments = args
        return fragment
    }
    override fun restoreState(state: Parcelable?, loader: ClassLoader?) {}
    override fun getCount(): Int {
        return stepSums.size()
    }
    override fun getItemPosition(item: Any): Int {
        return POSITION_NONE
    }
}
