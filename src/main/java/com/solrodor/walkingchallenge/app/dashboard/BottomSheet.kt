/*
 * Builds the dashboard's slide-up navigation sheet: it wires menu taps to feature launches and
 * shows only the entries whose feature has an entry in the enabled-feature map. onCreateView finds
 * the views and installs the listeners, then calls applyTheming and setupMenuItems, which both
 * rely on nav and closeButton already being assigned. Launches that need a network go through
 * verifyIsOnline, which shows an error dialog instead when the hosting DashboardActivity reports
 * no connection. The twelve media menu ids are matched to AppFeature.media by position, both when
 * items are set up and when they are tapped.
 */
package com.solrodor.walkingchallenge.app.dashboard

import android.content.res.ColorStateList
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import androidx.core.content.ContextCompat
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.google.android.material.navigation.NavigationView
import com.solrodor.helpers.AppFeature
import com.solrodor.helpers.AppFeatureLauncher
import com.solrodor.helpers.AppFeatureManager
import com.solrodor.helpers.Dialogs
import com.solrodor.model.TicketCode
import com.solrodor.services.ThemeService
import com.solrodor.walkingchallenge.app.MyApp
import com.solrodor.walkingchallenge.app.R

/*
 * [BottomSheet] is the slide-up dialog in the dashboard activity. The [close_button] makes the modal
 * disappear. The main content of the modal is the navigation menu, and the menu button handler is
 * self contained here.
 *
 * The menu titles, icons and visibility of each button depend on the features enabled for the user,
 * so the user only sees the options that are available to them. For example, a user given only some
 * of the media streaming options sees only those in the menu.
 */
class BottomSheet: BottomSheetDialogFragment(), AppFeatureManager {
    private lateinit var nav: NavigationView
    private lateinit var closeButton:ImageButton

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_bottomsheet, container, false)
        // When the host is not a DashboardActivity the bare layout is returned, with no click
        // listeners, theming or menu filtering applied.
        val activity = activity as? DashboardActivity ?: return view
        val launcher = AppFeatureLauncher(activity)
        this.nav = view.findViewById(R.id.navigation_view)
        nav.setNavigationItemSelectedListener(object: NavigationView.OnNavigationItemSelectedListener {
            override fun onNavigationItemSelected(menuItem: MenuItem): Boolean {
                when(menuItem.itemId) {
                    R.id.mindfulness_journal_action -> launcher.launchMindfulnessJournalActivity(AppFeature.MINDFULNESS_JOURNAL)
                    R.id.virtual_run_action -> verifyIsOnline { launcher.launchVirtualRunActivity(AppFeature.VIRTUAL_RUN) }
                    R.id.scan_in_action -> launcher.launchScanActivity()
                    R.id.email_connect_action -> verifyIsOnline { launcher.launchEmailConnectActivity(AppFeature.EMAIL_CONNECT) }
                    // The action object is passed as the confirmed callback itself, so it runs
                    // only when the activity reports a connection.
                    R.id.tweet_action -> verifyIsOnline(TweetAction(this@BottomSheet))
                    R.id.facebook_action -> verifyIsOnline(FacebookAction(this@BottomSheet))
                    R.id.meditate_action -> launcher.launchMeditationActivity()
                    R.id.connect_action -> verifyIsOnline(ConnectAction(this@BottomSheet))
                    R.id.link_action -> verifyIsOnline { launcher.launchLinkActivity() }
                    else -> {
                        // Unknown ids fall through to here; the position of the tapped id picks
                        // the media feature, e.g. tapping media3_action gives index 2 and launches
                        // AppFeature.media[2], while an id matching nothing just dismisses the
                        // sheet.
                        for (index in mediaMenuItemIds.indices) {
                            if (mediaMenuItemIds[index] == menuItem.itemId) {
                                verifyIsOnline {
                                    val feature = AppFeature.media[index]
                                    // Enablement is checked again at tap time, so a media item
                                    // launches only if its feature is still in the enabled map.
                                    if (getEnabledFeatures()[feature] != null) {
                                        launcher.launchMediaStreamingActivity(feature)
                                    }
                                }
                                // The break sits outside the verifyIsOnline callback, so the
                                // search stops at the first match whether or not the device is
                                // online.
                                break
                            }
                        }
                    }
                }
                // The sheet closes after every selection, even when the offline dialog was shown;
                // that dialog is attached to the activity's fragment manager, not this sheet.
                // Allowing state loss avoids the exception a plain dismiss throws after the state
                // has been saved.
                dismissAllowingStateLoss()
                return true
            }
        })
        this.closeButton = view.findViewById(R.id.close_button)
        closeButton.setOnClickListener { dismissAllowingStateLoss() }
        applyTheming()
        setupMenuItems()
        return view
    }

    private fun applyTheming() {
        val service = ThemeService(MyApp.applicationContext())
        val theme = service.currentTheme
        closeButton.setColorFilter(theme.secondaryColorId)
        // A single empty state set matches every view state, so icons and text keep the primary
        // colour whether checked, pressed or disabled.
        val sl = ColorStateList(arrayOf(IntArray(0)), intArrayOf(theme.primaryColorId))
        nav.itemIconTintList = sl
        nav.itemTextColor = sl
        nav.animation = null
    }

    private fun setupMenuItems() {
        val enabled = getEnabledFeatures()
        val menu = nav.menu
        // A missing menu item is skipped. A feature absent from the enabled map hides its item. If
        // present, the item is shown unless hidden is true, but a non-null description always
        // forces it visible. For example, SCAN_IN shows with no description, while CONNECT with no
        // description stays hidden.
        fun linker(id:Int, feature: AppFeature, hidden: Boolean) {
            val item = menu.findItem(id) ?: return
            val descriptionFn = enabled[feature]
            if (descriptionFn != null) {
                item.isVisible = !hidden
                descriptionFn.invoke()?.let { description ->
                    description.label?.let { item.title = it }
                    description.featureIcon?.let {
                        val iconResId = TicketCode.FeatureIcon.iconResId(it)
                        // The icon is only replaced while the fragment still has a context.
                        context?.let { ctx -> item.icon = ContextCompat.getDrawable(ctx, iconResId) }
                    }
                    item.isVisible = true
                }
            } else {
                item.isVisible = false
            }
        }
        linker(R.id.scan_in_action, AppFeature.SCAN_IN, false)
        linker(R.id.connect_action, AppFeature.CONNECT, true)
        linker(R.id.meditate_action, AppFeature.MEDITATE, true)
        // AppFeature.media needs at least as many entries as there are media ids, since index i is
        // used for both.
        mediaMenuItemIds.forEachIndexed { i, id ->
            linker(id, AppFeature.media[i], true)
        }
        linker(R.id.tweet_action, AppFeature.TWEET, true)
        linker(R.id.facebook_action, AppFeature.FACEBOOK, true)
        linker(R.id.link_action, AppFeature.LINK, true)
        linker(R.id.virtual_run_action, AppFeature.VIRTUAL_RUN, true)
        linker(R.id.mindfulness_journal_action, AppFeature.MINDFULNESS_JOURNAL, true)
        linker(R.id.email_connect_action, AppFeature.EMAIL_CONNECT, true)
    }

    /**
     * If the host is not a DashboardActivity the callback is dropped silently, with no dialog.
     */
    internal fun verifyIsOnline(confirmed: () -> Unit) {
        val activity = this.activity as? DashboardActivity ?: return
        if (!activity.isConnected()) {
            Dialogs.ErrorDialog().setErrorMessage("You are not online", "This activity is only available when online. Please check your internet connection.", false).show(activity.supportFragmentManager, "CONNECT_ISSUE")
        } else {
            confirmed()
        }
    }

    companion object {
        /**
         * The order of these ids is significant: position i stands for AppFeature.media[i] in
         * setupMenuItems and in the click handler.
         */
        val mediaMenuItemIds = arrayOf(
            R.id.media1_action,
            R.id.media2_action,
            R.id.media3_action,
            R.id.media4_action,
            R.id.media5_action,
            R.id.media6_action,
            R.id.media7_action,
            R.id.media8_action,
            R.id.media9_action,
            R.id.media10_action,
            R.id.media11_action,
            R.id.media12_action)
    }
}
