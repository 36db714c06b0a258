/*
 * Starts the app's feature screens from a host activity, most with a plain intent plus an
 * analytics event. The Twitter and Facebook paths analyze a theme-supplied code offline and accept
 * either the matching social type or an Error. They record that type with
 * NotifyShareCompleteActivity, then open SocialMediaActivity for a result. The link path takes the
 * theme's first link code and stores a follow-up in the shared onLinkResponse. It then opens the
 * code's URL in an outside viewer under LINK_REQUEST.
 */
package com.solrodor.helpers

import android.content.Intent
import android.net.Uri
import androidx.appcompat.app.AppCompatActivity
import com.solrodor.model.TicketCode
import com.solrodor.model.TicketCodeAnalysis
import com.solrodor.model.TicketCodeType
import com.solrodor.services.ThemeService
import com.solrodor.services.qr.TicketCodeAnalyzerService
import com.solrodor.services.ticket.TicketService
import com.solrodor.services.user.UserService
import com.solrodor.walkingchallenge.app.MyApp
import com.solrodor.walkingchallenge.app.dashboard.DashboardActivityFragment
import com.solrodor.walkingchallenge.app.features.emailconnect.EmailConnectActivity
import com.solrodor.walkingchallenge.app.features.mindfulnessjournal.MindfulnessJournalActivity
import com.solrodor.walkingchallenge.app.features.virtualrun.VirtualRunActivity
import com.solrodor.walkingchallenge.app.media.MediaStreamingActivity
import com.solrodor.walkingchallenge.app.media.MeditationBonusActivity
import com.solrodor.walkingchallenge.app.scanqr.ScanQRActivity
import com.solrodor.walkingchallenge.app.scanqr.SocialScanActivity
import com.solrodor.walkingchallenge.app.socialmedia.NotifyShareCompleteActivity
import com.solrodor.walkingchallenge.app.socialmedia.SocialMediaActivity
import java.net.URL

class AppFeatureLauncher(var activity: AppCompatActivity) {

    companion object {
        /**
         * This is shared across all instances: each qualifying launchLinkActivity call overwrites
         * it, and no code in this class invokes or clears it.
         */
        var onLinkResponse: (() -> Unit)? = null
        const val LINK_REQUEST = 2366
    }

    fun launchScanActivity() {
        activity.startActivity(Intent(activity, ScanQRActivity::class.java))
        Analytics.log("qr_scan_feature")
    }

    fun launchTwitterActivity() {
        // A theme without a Twitter code makes this method a silent no-op, with no analytics
        // logged.
        val handle = getTheme().twitterTicketCode ?: return
        val ticketCodeResponse = TicketCodeAnalyzerService(MyApp.applicationContext()).analyzeCodeOffline(handle)
        val ticketCodeType = ticketCodeResponse.ticketCodeType
        var code: TicketCode? = null
        var booster: Int? = null

        // Get the ticket code
        when (ticketCodeType) {
            is TicketCodeType.Twitter -> {
                code = ticketCodeType.ticketCode
                booster = ticketCodeType.booster
            }
            is TicketCodeType.Error -> {
                code = ticketCodeType.ticketCode
            }
            else -> {}
        }

        // Check if we have the code
        if (code != null) {
            // The full analysis type is recorded, an Error type included, before the share screen
            // starts.
            NotifyShareCompleteActivity.setMostRecentTicketCodeType(ticketCodeType)
            val intent = Intent(activity, SocialMediaActivity::class.java)
            intent.putExtra("handle", code.twitterHandle)
            intent.putExtra("hashtag", code.twitterHashtag)
            intent.putExtra("text", code.descr)
            // Add booster to intent if present
            if (booster != null) {
                intent.putExtra("booster", booster)
            }
            intent.putExtra("social_media_type", "twitter")
            // Twitter and Facebook use the same request code, so the result's request code
            // alone cannot tell them apart.
            activity.startActivityForResult(intent, DashboardActivityFragment.REQUEST_TWITTER)
            Analytics.log("twitter_feature")
        }
    }

    fun launchFacebookActivity() {
        val hashtag = getTheme().facebookTicketCode ?: return
        val ticketCodeResponse = TicketCodeAnalyzerService(MyApp.applicationContext()).analyzeCodeOffline(hashtag)
        val ticketCodeType = ticketCodeResponse.ticketCodeType
        var code: TicketCode? = null
        var booster: Int? = null

        // Get the ticket code
        when (ticketCodeType) {
            is TicketCodeType.Facebook -> {
                code = ticketCodeType.ticketCode
                booster = ticketCodeType.booster
            }
            is TicketCodeType.Error -> {
                code = ticketCodeType.ticketCode
            }
            else -> {}
        }

        // Check if we have the code
        if (code != null) {
            NotifyShareCompleteActivity.setMostRecentTicketCodeType(ticketCodeType)
            val intent = Intent(activity, SocialMediaActivity::class.java)
            // Unlike the Twitter path, only the hashtag is passed, taken from socialMediaHashtag
            // rather than twitterHashtag; no handle or text extras are set.
            intent.putExtra("hashtag", code.socialMediaHashtag)
            if (booster != null) {
                intent.putExtra("booster", booster)
            }
            intent.putExtra("social_media_type", "facebook")
            activity.startActivityForResult(intent, DashboardActivityFragment.REQUEST_TWITTER)
            Analytics.log("facebook_feature")
        }
    }

    fun launchMeditationActivity() {
        Analytics.log("meditation_feature")
        activity.startActivity(Intent(activity, MeditationBonusActivity::class.java))
    }

    /**
     * This and the next two launchers log no analytics event, unlike the other launch methods, and
     * pass the feature enum as a Serializable extra.
     */
    fun launchMediaStreamingActivity(feature: AppFeature) {
        val intent = Intent(activity, MediaStreamingActivity::class.java)
        intent.putExtra("feature", feature)
        activity.startActivity(intent)
    }

    fun launchVirtualRunActivity(feature: AppFeature) {
        val intent = Intent(activity, VirtualRunActivity::class.java)
        intent.putExtra("feature", feature)
        activity.startActivity(intent)
    }

    fun launchMindfulnessJournalActivity(feature: AppFeature) {
        val intent = Intent(activity, MindfulnessJournalActivity::class.java)
        intent.putExtra("feature", feature)
        activity.startActivity(intent)
    }

    fun launchSocialConnectActivity() {
        Analytics.log("connect_feature")
        activity.startActivity(Intent(activity, SocialScanActivity::class.java))
    }

    fun launchLinkActivity() {
        // Get link ticket code
        val name = getTheme().linkTicketCodes?.getOrNull(0) ?: return
        val code = TicketService(MyApp.applicationContext()).findTicketCodeByName(name) ?: return

        // Check if label and URL are there
        val label = code.label ?: return
        val url = code.linkURL ?: return

        val analyzerService = TicketCodeAnalyzerService(MyApp.applicationContext())
        // This uses analyze on the stored code rather than the offline string analysis used by the
        // Twitter and Facebook paths.
        val analysis = analyzerService.analyze(code)
        val type = analysis.ticketCodeType
        if (type is TicketCodeType.Link) {

            // The callback closes over this launcher's activity, the analysis and the label. On a
            // Link type it calls createTicket with the current user's active attendance, which may
            // be null, before showing the message dialog.
            onLinkResponse = {
                val tcAnalysis = TicketCodeAnalysis()
                val tcType = analysis.ticketCodeType
                val user = UserService(MyApp.applicationContext()).currentUser
                tcAnalysis.createTicket(tcType, user?.activeAttendance)

                val message = TicketCodeAnalysis().scanMessage(analysis.ticketCodeType)
                val dialog = Dialogs.OkDialog().setMessage(label, message)
                val manager = activity.supportFragmentManager
                dialog.show(manager, "SUCCESS")
            }

            // The callback is assigned before the URL is pushed, so it stays set even when no
            // viewer is found and nothing opens.
            pushLinkUrl(url)
        } else if (type is TicketCodeType.Error) {
            onLinkResponse = {
                val message = TicketCodeAnalysis().scanMessage(analysis.ticketCodeType)
                val dialog = Dialogs.OkDialog().setMessage(label, message)
                val manager = activity.supportFragmentManager
                dialog.show(manager, "SUCCESS")
            }
            pushLinkUrl(url)
        }

        Analytics.log("link_feature")
    }

    fun launchEmailConnectActivity(feature: AppFeature) {
        Analytics.log("email_connect_feature")

        val intent = Intent(activity, EmailConnectActivity::class.java)
        intent.putExtra("feature", feature)
        activity.startActivity(intent)
    }

    private fun pushLinkUrl(url: URL) {
        // URL.toURI throws URISyntaxException when the URL is not a valid URI, and the exception
        // propagates out of this method.
        val webpage = Uri.parse(url.toURI().toString())
        val intent = Intent(Intent.ACTION_VIEW, webpage)
        // With no app able to view the link, nothing starts and no result comes back, though any
        // onLinkResponse set by the caller stays in place.
        if (intent.resolveActivity(activity.packageManager) != null) {
            activity.startActivityForResult(intent, LINK_REQUEST)
        }
    }

    /**
     * Each call builds a new ThemeService from the activity and reads the current theme afresh.
     */
    private fun getTheme() = ThemeService(activity).getCurrentTheme()
}
