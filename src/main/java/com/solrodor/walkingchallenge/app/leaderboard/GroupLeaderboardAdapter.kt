/*
 * Shows group rankings for the current user's active event, fetched over REST. Construction calls
 * refresh, which queries rankings by event name; a successful reply replaces the stored list and
 * calls notifyDataSetChanged so the list redraws. Row 0 is always a title row and each later row
 * shows the ranking one index lower. Two holder classes let a recycled view be told apart by the
 * type of its tag. Until the first successful reply, getCount is 0 and no rows show.
 */
package com.solrodor.walkingchallenge.app.leaderboard

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView
import com.solrodor.helpers.Formatters
import com.solrodor.model.GroupRanking
import com.solrodor.model.ModelManager
import com.solrodor.model.rest.RestGroupRanking
import com.solrodor.services.ThemeService
import com.solrodor.services.user.UserService
import com.solrodor.walkingchallenge.app.R
import retrofit.Callback
import retrofit.RetrofitError
import retrofit.client.Response

class GroupLeaderboardAdapter(private val context: Context) : BaseAdapter(),
    Refreshable {

    private val inflater: LayoutInflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

    /**
     * Null until the first successful query, then replaced wholesale on each later success.
     */
    private var rankings: List<GroupRanking>? = null
    /**
     * Read once at construction; only newly inflated title rows use its colour.
     */
    private val currentTheme = ThemeService(context).currentTheme

    /**
     * Follows user, then active attendance, then event; any missing link yields null.
     */
    private val eventName: String?
        get() {
            UserService(context).currentUser?.activeAttendance?.event?.let {
                return it.name
            }

            return null
        }

    override fun getCount(): Int {
        // One extra row for the title. For example, 3 rankings give 4 rows, and an empty list
        // still shows the title alone.
        rankings?.let { return it.size + 1 }
        return 0
    }

    override fun getItem(position: Int): Any? {
        return null
    }

    override fun getItemId(position: Int): Long {
        return 0
    }

    /**
     * Runs after the properties declared above are set, so inflater and currentTheme are ready if
     * the reply arrives quickly.
     */
    init {
        refresh()
    }

    override fun refresh() {
        // Query rankings
        readGroupRankings()
    }

    private fun readGroupRankings() {
        val rest = ModelManager.getInstance(context).rest
        // The !! throws when the user has no active event, and this also happens from the
        // constructor.
        rest.restGroupRanking.queryForEvent(eventName!!, object : Callback<RestGroupRanking.GroupRankingsList> {
            override fun success(rankingsList: RestGroupRanking.GroupRankingsList, response: Response) {
                // Save list
                rankings = rankingsList.groupRankings
                notifyDataSetChanged()
            }

            // Failures are ignored, so the previous list, or none, stays on screen until the next
            // refresh.
            override fun failure(error: RetrofitError) {}
        })
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        return if (position == 0) {
            val attendance = UserService(context).currentAttendance
            // Falls back to "Group" when there is no attendance or no group label.
            val label = attendance?.userProfileFacade?.groupLabel ?: "Group"
            titleCell(convertView, "$label Rankings\n(average steps)", parent)
        }
        else {
            // Shift past the title row so ranking index 0 sits in list position 1.
            rankingCell(convertView, position - 1, parent)
        }
    }

    private fun titleCell(convertView: View?, title: String?, parent: ViewGroup): View {
        val view: View
        val cell: TitleCell

        // The type check also covers a null convertView and stops a ranking row being reused as a
        // title.
        if (convertView?.tag is TitleCell) {
            view = convertView
            cell = convertView.tag as TitleCell
        }
        else {
            // Create a new cell
            cell = TitleCell()
            view = inflater.inflate(R.layout.leaderboard_section_title, parent, false)
            // The theme colour is applied only when the view is created; reused views keep it.
            view.setBackgroundColor(currentTheme.getSecondaryColorId())
            cell.title = view.findViewById<TextView>(R.id.title)
            view.tag = cell
        }

        cell.title?.text = title
        return view
    }

    private fun rankingCell(convertView: View?, position: Int, parent: ViewGroup): View {
        val view: View
        val cell: RankingCell

        if (convertView?.tag is RankingCell) {
            view = convertView
            cell = convertView.tag as RankingCell
        }
        else {
            // Create a new cell
            cell = RankingCell()
            view = inflater.inflate(R.layout.leaderboard_groupranking_row, parent, false)
            cell.rank = view.findViewById<TextView>(R.id.rank)
            cell.name = view.findViewById<TextView>(R.id.name)
            cell.steps = view.findViewById<TextView>(R.id.steps)
            view.tag = cell
        }

        // Ranking rows exist only when getCount counted a non-null list, so the index fits that
        // list.
        rankings?.let {
            val ranking = it[position]
            cell.rank!!.text = "#${ranking.rank}"
            cell.name!!.text = ranking.name
            cell.steps!!.text = Formatters.stepsFormatter().format(ranking.stepCount.toLong())
        }
        
        return view
    }

    /**
     * Holder for the title row's text view.
     */
    class TitleCell {
        var title: TextView? = null
    }
    
    /**
     * Holder for a ranking row's rank, name and steps views.
     */
    class RankingCell {
        var rank: TextView? = null
        var name: TextView? = null
        var steps: TextView? = null
    }
    
    companion object {
        private val TAG = GroupLeaderboardAdapter::class.java.simpleName
    }
}
