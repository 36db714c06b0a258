/*
 * Backs the leaderboard list: it fetches the user's ranking, personal stats, event-wide stats and
 * the event's rankings, and shows them as one scrolling list. The fixed rows come first: a "My
 * Statistics" title, five personal rows, an "Event Statistics" title, five event rows and a
 * "Leaders" header. One row per ranking follows. refresh() starts every fetch, and each callback
 * stores its result in a field and calls notifyDataSetChanged, so getView reads whatever has
 * arrived so far. Rows that don't apply to the current event type come back as empty Space views.
 * Every row kind reuses recycled views through a holder object kept in the view's tag.
 */
package com.solrodor.walkingchallenge.app.leaderboard

import android.content.Context
import android.content.res.Resources
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.Space
import android.widget.TextView
import com.solrodor.helpers.CountryHelper
import com.solrodor.helpers.DistanceHelpers
import com.solrodor.helpers.Formatters
import com.solrodor.model.ModelManager
import com.solrodor.model.PersonalRanking
import com.solrodor.model.PersonalStat
import com.solrodor.model.Ranking
import com.solrodor.model.Stat
import com.solrodor.model.Theme
import com.solrodor.model.rest.RestRanking
import com.solrodor.model.rest.RestStat
import com.solrodor.services.EventService
import com.solrodor.services.ThemeService
import com.solrodor.services.leaderboard.PersonalStatService
import com.solrodor.services.qr.TicketCodeAnalyzerService
import com.solrodor.services.ticket.TicketService
import com.solrodor.services.user.UserAttribute
import com.solrodor.services.user.UserService
import com.solrodor.walkingchallenge.app.MyApp
import com.solrodor.walkingchallenge.app.R
import retrofit.Callback
import retrofit.RetrofitError
import retrofit.client.Response

/**
 * Implements Refreshable so that callers can reload all four data sources through refresh().
 */
class LeaderboardAdapter(private val context: Context) : BaseAdapter(), Refreshable {

    private val currentTheme: Theme
    private val inflater: LayoutInflater
    /**
     * The four fields below start null and are filled in by asynchronous callbacks, in any order.
     * Every getView path must therefore cope with any of them still being null.
     */
    private var personalRanking: PersonalRanking? = null
    private var personalStat: PersonalStat? = null
    private var stat: Stat? = null
    private var rankings: List<Ranking>? = null

    /**
     * This is recomputed on every access from the current user's active attendance. It is null
     * when there is no user, attendance or event.
     */
    private val eventName: String?
        get() {
            val user = UserService(context).currentUser
            return user?.activeAttendance?.event?.name
        }

    /**
     * A run board is an event whose hasNoSteps flag is set. It swaps step-based rows for chrono
     * and 5K rows and hides others. A new EventService is built on each read, so the answer
     * follows the current event.
     */
    private val isRunBoard: Boolean
        get() {
            val service = EventService(context)
            val event = service.currentEvent
            return event != null && event.hasNoSteps
        }

    /**
     * This controls whether the BMI row is shown. It is false when there is no current event.
     */
    private val hasBmi: Boolean
        get() {
            val service = EventService(context)
            val event = service.currentEvent
            return event != null && event.hasBmi
        }

    // 13 fixed rows (titles, personal and event statistics) precede the rankings
    override fun getCount(): Int {
        // The list stays empty until readRankings succeeds, even if the personal or event stats
        // arrived first. For example, 20 rankings give 33 rows.
        return if (rankings != null) rankings!!.size + 13 else 0
    }

    init {
        // The inflater and theme must be set before refresh(), because a fast callback can trigger
        // getView, which needs both.
        inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        currentTheme = ThemeService(context).currentTheme
        refresh()
    }

    override fun refresh() {
        readPersonalRankings()
        readStats()
        readRankings()
    }

    /**
     * This starts two independent fetches, and either one may finish first.
     */
    private fun readPersonalRankings() {
        val service = TicketCodeAnalyzerService(MyApp.applicationContext())
        // The scan count from the ranking response is replaced by the local ticket count, so the
        // Bonuses row reflects tickets stored on this device.
        service.queryPersonalRanking { ranking ->
            personalRanking = ranking
            if (personalRanking != null) {
                val ticketService = TicketService(context)
                personalRanking!!.scanCount = ticketService.ticketCount
            }
            notifyDataSetChanged()
        }
        val personalService = PersonalStatService()
        // If the download reports no change, personalStat keeps its value and no redraw happens.
        personalService.download { service, changed ->
            if (!changed) {
                return@download
            }
            personalStat = service.getCurrent()
            notifyDataSetChanged()
        }
    }

    private fun readStats() {
        val modelManager = ModelManager.getInstance(context)
        // The event name may be null here, unlike in readRankings, which returns early in that
        // case.
        modelManager.rest.restStat.get(eventName, object : Callback<RestStat.StatsList> {
            override fun success(statsList: RestStat.StatsList, response: Response) {
                stat = statsList.stat
                notifyDataSetChanged()
            }

            // On failure, stat keeps its previous value and the list is not redrawn.
            override fun failure(retrofitError: RetrofitError) {

            }
        })
    }

    private fun readRankings() {
        // Without an active event the rankings are never requested, so rankings stays null and
        // getCount stays 0.
        val eventName = eventName ?: return
        val modelManager = ModelManager.getInstance(context)
        modelManager.rest.restRanking.queryForEvent(eventName, object : Callback<RestRanking.RankingsList> {
            override fun success(rankingsList: RestRanking.RankingsList, response: Response) {
                rankings = rankingsList.rankings
                notifyDataSetChanged()
            }

            override fun failure(retrofitError: RetrofitError) {

            }
        })
    }

    /**
     * Rows carry no item objects or stable ids, because getView reads the fields directly.
     */
    override fun getItem(position: Int): Any? {
        return null
    }

    override fun getItemId(position: Int): Long {
        return 0
    }

    /**
     * Positions map to row kinds as follows: 0 and 6 are titles, 1 to 5 are personal rows (index 0
     * to 4), and 7 to 11 are event rows (index 0 to 4). Position 12 is the leaders header, and 13
     * onward are rankings. For example, position 9 gives statCell index 2, and position 15 gives
     * rankings[2].
     */
    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val view: View
        if (position == 0) {
            view = titleCell(convertView, "My Statistics", parent)
        } else if (1 <= position && 5 >= position) {
            view = personalRankingCell(convertView, position - 1, parent)
        } else if (position == 6) {
            view = titleCell(convertView, "Event Statistics", parent)
        } else if (7 <= position && 11 >= position) {
            view = statCell(convertView, position - 7, parent)
        } else if (position == 12) {
            var header = "Leaders"
            if (stat != null) {
                // A missing message, or one starting with the default server prefix, is replaced
                // by "Leaders as of" plus the formatted updatedAt time. Any other message is shown
                // as the header verbatim. In the first case, updatedAt must be non-null.
                if (stat!!.message == null || stat!!.message!!.startsWith(DEFAULT_SERVER_PREFIX)) {
                    val dateTimeFormatter = Formatters.timeFormatter()
                    val updateAt = dateTimeFormatter.format(stat!!.updatedAt!!)
                    header = "Leaders as of " + updateAt
                } else {
                    header = stat!!.message!!
                }
            }
            view = titleCell(convertView, header, parent)
        } else {
            view = rankingCell(convertView, position - 13, parent)
        }
        return view
    }

    /**
     * A recycled view is reused only if its tag is a TitleCell. Otherwise a new title row is
     * inflated, and the theme's secondary colour is applied once, at inflation time.
     */
    private fun titleCell(convertView: View?, title: String, parent: ViewGroup): View {
        var view: View?
        var cell: TitleCell?
        if (convertView != null && convertView.tag is TitleCell) {
            view = convertView
            cell = convertView.tag as TitleCell
        } else {
            cell = TitleCell()
            view = inflater.inflate(R.layout.leaderboard_section_title, parent, false)
            view!!.setBackgroundColor(currentTheme.secondaryColorId)
            cell.title = view.findViewById(R.id.title)
            view.tag = cell
        }

        cell.title!!.text = title
        return view
    }

    /**
     * Hidden rows return a new Space, which has no holder tag. That Space is therefore never
     * reused as a StatCell, and any view reused or inflated above is dropped.
     */
    private fun personalRankingCell(convertView: View?, position: Int, parent: ViewGroup): View {
        var view: View?
        var cell: StatCell?
        if (convertView != null && convertView.tag is StatCell) {
            view = convertView
            cell = convertView.tag as StatCell
        } else {
            cell = StatCell()
            view = inflater.inflate(R.layout.leaderboard_stat_row, parent, false)
            cell.name = view!!.findViewById(R.id.name)
            cell.value = view.findViewById(R.id.value)
            view.tag = cell
        }

        // Every row starts with the placeholder dashes until the data behind it has arrived.
        var value = NO_VALUE
        val name: String
        if (position == 0) {
            if (isRunBoard) {
                return Space(context)
            } else if (personalRanking != null) {
                value = Formatters.stepsFormatter().format(personalRanking!!.stepCount.toLong())
            }
            name = "Total Steps"
        } else if (position == 1) {
            if (isRunBoard) {
                // On a run board this row shows the user's best chrono, or an empty string when
                // there is no ranking yet.
                value = personalRanking?.chrono ?: ""
                name = "My Best 5K"
            } else {
                if (personalRanking != null) {
                    value = stepsToDistance(personalRanking!!.stepCount)
                }
                name = "Distance"
            }
        } else if (position == 2) {
            name = if (isRunBoard) "Ranking" else "Est. Ranking"
            // Without a personal ranking, this row reads "Not yet ranked" instead of the
            // placeholder.
            value = if (personalRanking != null) "#" + personalRanking!!.rank else "Not yet ranked"
        } else if (position == 3) {
            if (isRunBoard) {
                return Space(context)
            }
            if (personalRanking != null) {
                value = "" + personalRanking!!.scanCount
            }
            name = "Bonuses"
        } else if (position == 4) {
            // The BMI row appears only on step boards whose event has BMI enabled. Its value comes
            // from the "bmi" key of the personal stat map.
            if (isRunBoard || !hasBmi) {
                return Space(context)
            }
            val bmi = personalStat?.stat?.get("bmi")
            if (bmi != null) {
                value = bmi.toString()
            }
            name = "BMI"
        } else {
            name = "Wtf"
        }

        cell.name!!.text = name
        cell.value!!.text = value
        return view
    }

    /**
     * When stat is still null, the text is not set, so the row shows whatever its layout or
     * recycled view already holds.
     */
    private fun statCell(convertView: View?, position: Int, parent: ViewGroup): View {
        var view: View?
        var cell: StatCell?
        if (convertView != null && convertView.tag is StatCell) {
            view = convertView
            cell = convertView.tag as StatCell
        } else {
            cell = StatCell()
            view = inflater.inflate(R.layout.leaderboard_stat_row, parent, false)

            cell!!.name = view!!.findViewById(R.id.name)
            cell.value = view.findViewById(R.id.value)
            view.tag = cell
        }

        if (stat != null) {
            var value = NO_VALUE
            val name: String
            if (position == 0) {
                if (isRunBoard) {
                    return Space(context)
                }
                val formatter = Formatters.stepsFormatter()
                value = formatter.format(stat!!.totalSteps.toLong())
                name = "Total Steps"
            } else if (position == 1) {
                if (isRunBoard) {
                    return Space(context)
                }
                val stepsFormatter = Formatters.stepsFormatter()
                value = stepsFormatter.format(stat!!.ydayavg.toLong())
                name = "Yesterday's average steps"
            } else if (position == 2) {
                // On a run board, position 2 shows the formatted totalSteps figure under the "# of
                // 5K Entries" label.
                if (isRunBoard) {
                    val stepsFormatter = Formatters.stepsFormatter()
                    value = stepsFormatter.format(stat!!.totalSteps.toLong())
                    name = "# of 5K Entries"
                } else {
                    if (stat!!.ydayChamp != null) {
                        value = stat!!.ydayChamp!!
                    }
                    name = "Yesterday's top stepper"
                }
            } else if (position == 3) {
                // The start and end rows keep the placeholder when the date is missing.
                if (stat!!.eventStart != null) {
                    val dateTimeFormatter = Formatters.dateTimeFormatter()
                    value = dateTimeFormatter.format(stat!!.eventStart!!)
                }
                name = "Event starts"
            } else if (position == 4) {
                if (stat!!.eventEnd != null) {
                    val dateTimeFormatter = Formatters.dateTimeFormatter()
                    value = dateTimeFormatter.format(stat!!.eventEnd!!)
                }
                name = "Event ends"
            } else {
                name = "Wtf"
                value = "N/A"
            }

            cell!!.name!!.text = name
            cell.value!!.text = value
        }
        return view
    }

    /**
     * The flag is hidden once, at inflation, when the theme hides the COUNTRY attribute. Its image
     * is still assigned later.
     */
    private fun rankingCell(convertView: View?, position: Int, parent: ViewGroup): View {
        var view: View?
        var cell: RankingCell?
        if (convertView != null && convertView.tag is RankingCell) {
            view = convertView
            cell = convertView.tag as RankingCell
        } else {
            cell = RankingCell()
            view = inflater.inflate(R.layout.leaderboard_ranking_row, parent, false)

            cell!!.rank = view!!.findViewById(R.id.rank)

            if (currentTheme.hiddenUserAttributeSet.contains(UserAttribute.COUNTRY)) {
                view.findViewById<View>(R.id.flag).visibility = View.GONE
            }
            cell.flag = view.findViewById(R.id.flag)
            cell.nick = view.findViewById(R.id.nick)
            cell.steps = view.findViewById(R.id.steps)
            view.tag = cell
        }

        // Position is already offset by 13. A null rankings list leaves the recycled row
        // unchanged.
        val ranking = rankings?.get(position)
        if (ranking != null) {
            if (cell!!.rank != null) {
                cell.rank!!.text = "#" + ranking.rank
            }
            val countryCode2 = ranking.countryCode2
            if (countryCode2 != null) {
                try {
                    if (cell.flag != null) {
                        // If no flag resource is found for the code, the error is logged and the
                        // "US" flag is shown instead.
                        cell.flag!!.setImageResource(CountryHelper.getFlagImageId(context, countryCode2))
                    }
                } catch (e: Resources.NotFoundException) {
                    Log.e(TAG, "No flag found for country with code: " + ranking.countryCode2)
                    if (cell.flag != null) {
                        cell.flag!!.setImageResource(CountryHelper.getFlagImageId(context, "US"))
                    }
                }

            }
            if (cell.nick != null) {
                cell.nick!!.text = ranking.nickName
            }
            if (cell.steps != null) {
                // Run-board rankings carry a chrono, which is shown instead of the formatted step
                // count.
                cell.steps!!.text = if (ranking.chrono != null) ranking.chrono else Formatters.stepsFormatter().format(ranking.stepCount.toLong())
            }
        }

        return view
    }

    /**
     * This converts steps using the unit preference in the user's profile, for example giving "...
     * Kilometers" when metric is set. It returns an empty string when there is no profile.
     */
    private fun stepsToDistance(steps: Int): String {
        val userService = UserService(context)
        val profile = userService.currentProfile
        return if (profile != null) {
            val formatter = Formatters.distanceFormatter()
            if (profile.metric) {
                formatter.format(DistanceHelpers.stepsToKilometers(steps)) + " Kilometers"
            } else {
                formatter.format(DistanceHelpers.stepsToMiles(steps)) + " Miles"
            }
        } else ""
    }

    /**
     * The view holders below cache the child views looked up at inflation, so recycled rows skip
     * findViewById.
     */
    class TitleCell {
        var title: TextView? = null
    }

    class StatCell {
        var name: TextView? = null
        var value: TextView? = null
    }

    class RankingCell {
        var rank: TextView? = null
        var flag: ImageView? = null
        var nick: TextView? = null
        var steps: TextView? = null
    }

    companion object {

        private val TAG = LeaderboardAdapter::class.java.simpleName
        /**
         * This is the placeholder shown in stat rows whose data has not arrived.
         */
        private val NO_VALUE = "_ _ _ _ _"

        /**
         * A stat message that starts with this prefix is treated as the server's default, and is
         * replaced by a locally formatted update time in getView.
         */
        private val DEFAULT_SERVER_PREFIX = "Cumulative step leaders as of"
    }
}
