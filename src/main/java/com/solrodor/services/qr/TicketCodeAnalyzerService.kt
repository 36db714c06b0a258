/*
 * Decides what a scanned ticket code yields and returns a TicketCodeEvent whose TicketCodeType is
 * either an Error with a message or a typed success carrying an optional booster.
 * analyzeCodeOffline finds the local TicketCode for a scanned string and hands it to analyze.
 * analyze checks the code's total limit, the throttle gap since each earlier ticket and the daily
 * limit, then picks a booster and maps the code type. Social codes are also checked against the
 * current event, the scanned UUID and earlier tickets. Limit, booster and lookup failures also
 * notify delegate when one is set, while social errors only return an Error event.
 */
package com.solrodor.services.qr

import android.content.Context
import android.util.Log

import com.solrodor.helpers.DateHelpers
import com.solrodor.model.ModelManager
import com.solrodor.model.PersonalRanking
import com.solrodor.model.TicketCode
import com.solrodor.model.TicketCodeEvent
import com.solrodor.model.TicketCodeType
import com.solrodor.model.rest.AnalyzeQRRequest
import com.solrodor.services.AbstractService
import com.solrodor.services.EventService
import com.solrodor.services.ticket.TicketService
import com.solrodor.services.user.UserService
import com.tylertech.wellnesschallenge.R

import java.util.Date
import java.util.UUID

import retrofit.Callback
import retrofit.RetrofitError
import retrofit.client.Response

class TicketCodeAnalyzerService(context: Context) : AbstractService(context) {

    companion object {
        private val TAG = TicketCodeAnalyzerService::class.java.simpleName

        private const val MAGICAL_RANK = "---RANK---"
    }

    /**
     * NOTE: this routine uses a magical string to perform another action.
     */
    fun queryPersonalRanking(complete: (PersonalRanking) -> Unit) {
        // complete is called only for a non-null ranking. A null body or a failed request leaves
        // it uncalled, and failures are only logged.
        val manager = ModelManager.getInstance(context)
        manager.rest.restAnalyzeQR.performRequest(AnalyzeQRRequest(MAGICAL_RANK), object : Callback<PersonalRanking> {
            override fun success(ranking: PersonalRanking?, response: Response?) {
                if (ranking != null) {
                    complete(ranking)
                }
            }

            override fun failure(error: RetrofitError?) {
                Log.e(TAG, "Personal ranking query failed", error)
            }
        })
    }

    fun analyze(ticketCode: TicketCode, scannedCode: String? = null): TicketCodeEvent {
        Log.v(TAG, "TicketCode id: " + ticketCode.id + ",name: " + ticketCode.name)
        val totalCodes = if (ticketCode.tickets == null) 0 else ticketCode.tickets!!.size
        // The error fires when the count of existing tickets equals max. For example, a max of 3
        // with 3 tickets already granted stops here.
        if (ticketCode.max - totalCodes == 0) {
            Log.w(TAG, "Exceeded maximum number of tickets for this code")
            if (delegate != null) {
                delegate!!.serviceFailed(this, context.resources.getString(R.string.error_code_already_scanned))
            }
            val errorMessage = context.resources.getString(R.string.error_code_already_scanned)
            val type = TicketCodeType.Error(ticketCode, errorMessage)
            return TicketCodeEvent(type)
        }

        // compare dates and get count
        val now = Date()
        var dailyCount = 0

        // Each earlier ticket is checked against the throttle window and counted toward today's
        // total. Every ticket must have a grantTime, or the !! throws.
        ticketCode.tickets?.forEach { ticket ->
            val throttleMillis = ticketCode.throttleMinutes * 60 * 1000
            // Example: throttleMinutes 30 gives 1,800,000 ms. A ticket granted 10 minutes ago has
            // a diff of 600,000, which is inside the window, so analysis ends with the "only one
            // code" error.
            val diff = now.time - ticket.grantTime!!.time
            if (diff < throttleMillis) {
                Log.w(TAG, "Time is too close to previous grant")
                if (delegate != null) {
                    delegate!!.serviceFailed(this, context.resources.getString(R.string.error_only_one_code_tal))
                }
                val errorMessage = context.resources.getString(R.string.error_only_one_code_tal)
                val type = TicketCodeType.Error(ticketCode, errorMessage)
                return TicketCodeEvent(type)
            }
            if (DateHelpers.isToday(ticket.grantTime)) {
                dailyCount++
            }
        }

        // The daily check runs only after every ticket passed the throttle check, and it fires
        // when today's count equals dailyMax.
        if (dailyCount == ticketCode.dailyMax) {
            Log.w(TAG, "Daily max reached: $dailyCount")
            if (delegate != null) {
                delegate!!.serviceFailed(this, context.resources.getString(R.string.error_max_scan_reached))
            }
            val errorMessage = context.resources.getString(R.string.error_max_scan_reached)
            val type = TicketCodeType.Error(ticketCode, errorMessage)
            return TicketCodeEvent(type)
        }

        // get booster
        var booster: Int? = null
        if (ticketCode.boosters != null) {
            val userService = UserService(context)
            val currentUser = userService.currentUser
            // A booster is picked only when the user's active attendance belongs to a running
            // event. A null user, attendance or event counts as not running.
            val eventIsRunning = currentUser?.activeAttendance?.event?.isRunning ?: false

            if (eventIsRunning) {
                val delimiter = ","
                // Trailing empty entries are dropped. For example, "5,10,20," gives
                // ["5","10","20"], while an inner empty entry stays and fails parsing below.
                val boosters = ticketCode.boosters!!.split(delimiter.toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                val seenCodes = if (ticketCode.tickets == null) 0 else ticketCode.tickets!!.size
                // A boosters field with no values (empty or only commas) gives no booster.
                if (boosters.isNotEmpty()) try {
                    // Boosters rotate with the number of tickets already granted. For example,
                    // with "5,10,20" and 4 tickets, index 4 % 3 = 1 gives a booster of 10.
                    booster = Integer.parseInt(boosters[seenCodes % boosters.size])
                } catch (e: NumberFormatException) {
                    Log.w(TAG, "Invalid booster value in ticket code")
                    if (delegate != null) {
                        delegate!!.serviceFailed(this, context.resources.getString(R.string.error_please_contact_support))
                    }
                    val errorMessage = context.resources.getString(R.string.error_please_contact_support)
                    val type = TicketCodeType.Error(ticketCode, errorMessage)
                    return TicketCodeEvent(type)
                }

            }
        }

        var type: TicketCodeType
        // A twitter code with neither a non-blank handle nor a non-blank hashtag matches none of
        // the later branches and ends as Regular.
        if (ticketCode.ticketCodeType == TicketCode.CodeType.twitter.ordinal &&
                (ticketCode.twitterHandle?.isNotBlank() == true
                        || ticketCode.twitterHashtag?.isNotBlank() == true)) {
            type = TicketCodeType.Twitter(ticketCode, booster)
        } else if (ticketCode.ticketCodeType == TicketCode.CodeType.facebook.ordinal) {
            type = TicketCodeType.Facebook(ticketCode, booster)
        } else if (ticketCode.ticketCodeType == TicketCode.CodeType.link.ordinal) {
            type = TicketCodeType.Link(ticketCode, booster)
        } else if (ticketCode.ticketCodeType == TicketCode.CodeType.media.ordinal) {
            type = TicketCodeType.Media(ticketCode, booster)
        } else if (ticketCode.ticketCodeType == TicketCode.CodeType.virtualRun.ordinal) {
            type = TicketCodeType.VirtualRun(ticketCode, booster)
        } else if (ticketCode.ticketCodeType == TicketCode.CodeType.mindfulnessJournal.ordinal) {
            type = TicketCodeType.MindfulnessJournal(ticketCode, booster)
        } else if (ticketCode.ticketCodeType == TicketCode.CodeType.emailConnect.ordinal) {
            type = TicketCodeType.EmailConnect(ticketCode, booster)
        } else if (ticketCode.ticketCodeType == TicketCode.CodeType.social.ordinal) {
            // For social codes the raw scanned text is parsed, because it carries the peer's event
            // id and UUID. The stored code is the fallback.
            val code = scannedCode ?: ticketCode.code!!
            val peerInfo = extractPeerInfo(code)
            val peerEventId = peerInfo.first
            val eventService = EventService(context)
            val currentEvent = eventService.currentEvent

            // A missing current event, or a peer event id that differs from it (including the
            // fallback 0), rejects the scan.
            if (currentEvent == null || peerEventId != currentEvent.id) {
                type = TicketCodeType.Error(ticketCode, "The scanned connect code is not from this challenge")
            } else if (!isValidSocialUUID(peerInfo.second)) {
                type = TicketCodeType.Error(ticketCode, "The scanned connect code is not valid")
            } else {
                val userService = UserService(context)
                val currentUser = userService.currentUser
                val myUUID = currentUser?.activeAttendance?.uuid

                if (myUUID == null) {
                    type = TicketCodeType.Error(ticketCode, "Misconfigured user: UUID missing")
                } else {
                    // Sanitize UUIDs to enforce consistent order for preventing dup entries
                    val peerUUID = peerInfo.second
                    // Strings are compared lexically, so both attendees build the same key. For
                    // example, peer "a1" and own "b2" give "a1:b2" from either side, which lets
                    // the duplicate lookup find a ticket granted in either direction.
                    val uuidComboString = if (peerUUID > myUUID) "$myUUID:$peerUUID" else "$peerUUID:$myUUID"

                    if (isDuplicateTicket(uuidComboString, ticketCode)) {
                        type = TicketCodeType.Error(ticketCode, "You already connected with this attendee")
                    } else {
                        type = TicketCodeType.Social(ticketCode, uuidComboString, booster)
                    }
                }
            }
        } else {
            type = TicketCodeType.Regular(ticketCode, booster)
        }
        return TicketCodeEvent(type)
    }

    fun analyzeCodeOffline(code: String): TicketCodeEvent {
        val service = TicketService(context)
        val ticketCode: TicketCode?
        if (code.startsWith("social:")) {
            // Scanned connect codes differ for each peer, so they are matched to the event's
            // social TicketCode by type rather than by exact code text.
            ticketCode = service.findTicketCodeByType(TicketCode.CodeType.social.ordinal)
        } else {
            ticketCode = service.findTicketCodeByCode(code)
        }


        // An unknown code gives an Error event built with a null TicketCode.
        if (ticketCode == null) {
            Log.e(TAG, "Ticket code not found for this event")
            if (delegate != null) {
                delegate!!.serviceFailed(this, context.resources.getString(R.string.error_invalid_code))
            }

            val errorMessage = context.resources.getString(R.string.error_invalid_code)
            val type = TicketCodeType.Error(ticketCode, errorMessage)
            return TicketCodeEvent(type)
        } else {
            // The scanned string is passed on so social codes can read peer data from it.
            return analyze(ticketCode, code)
        }
    }

    private fun extractPeerInfo(code: String): Pair<Int, String> {
        val parts = code.split(':')
        // Expects prefix:eventId:uuid. Any other part count gives the fallback pair, and a
        // middle part that is not a number gives event 0.
        return if (parts.size == 3) Pair(parts[1].toIntOrNull() ?: 0, parts[2]) else Pair(0, "00000000-0000-0000-0000-000000000000")
    }

    private fun isValidSocialUUID(uuidString: String): Boolean {
        // a malformed UUID in the scanned code makes it invalid
        val parsed = try {
            UUID.fromString(uuidString)
        } catch (e: IllegalArgumentException) {
            null
        }
        // A well-formed UUID is still rejected when it equals the current user's own attendance
        // UUID, so scanning one's own code fails.
        if (parsed != null) {
            return uuidString != UserService(context).currentUser?.activeAttendance?.uuid
        }
        return false
    }

    private fun isDuplicateTicket(value: String, ticketCode: TicketCode): Boolean {
        val ticketService = TicketService(context)
        // Any stored ticket of this code with the same value counts as a duplicate.
        val existingTicket = ticketService.findTicketByValue(value, ticketCode)
        return existingTicket != null
    }
}
