/*
 * Drives the dashboard screen. It inflates a data-bound layout and wires a step-tracker service
 * and a device connection, so that starting the fragment or tapping the top panel connects to the
 * paired tracker, pulls its step history and shows sync progress. When the tracker service
 * finishes, the fragment syncs time, refreshes the day pager, graph and list from locally stored
 * step sums, updates battery state and pushes unsynchronized step blocks to the server. A shared
 * in-progress flag blocks overlapping extracts; it is cleared on finish, on failure and when the
 * pairing prompt is cancelled. UI work is posted onto a main-thread coroutine scope, which
 * onDestroy cancels along with the battery ticker, while onStart and onStop start and stop the
 * per-minute battery refresh loop.
 */
package com.solrodor.walkingchallenge.app.dashboard

import android.animation.ObjectAnimator
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TabHost
import android.widget.TextView
import androidx.databinding.DataBindingUtil
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.activityViewModels
import androidx.viewpager.widget.ViewPager
import com.solrodor.devices.BatteryPowered
import com.solrodor.devices.ConnectedDevice
import com.solrodor.devices.DeviceManager
import com.solrodor.devices.DeviceRegistry
import com.solrodor.devices.ScanFailReason
import com.solrodor.devices.SparkBand
import com.solrodor.helpers.Dialogs
import com.solrodor.helpers.Formatters
import com.solrodor.helpers.ImageHelper
import com.solrodor.model.Device
import com.solrodor.services.AbstractService
import com.solrodor.services.ServiceDelegate
import com.solrodor.services.ThemeService
import com.solrodor.services.device.DeviceService
import com.solrodor.services.sparkband.StepTrackerService
import com.solrodor.services.stepsblock.StepSums
import com.solrodor.services.stepsblock.StepsBlockService
import com.solrodor.walkingchallenge.app.BluetoothActivity
import com.solrodor.walkingchallenge.app.MyApp
import com.solrodor.walkingchallenge.app.R
import com.solrodor.walkingchallenge.app.ThemeableFragment
import com.solrodor.walkingchallenge.app.databinding.FragmentDashboardBinding
import com.solrodor.walkingchallenge.app.history.HistoryListFragment
import com.solrodor.walkingchallenge.app.pairing.ChooseTrackerActivity
import java.util.Date
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.channels.ticker

/**
 * Dashboard fragment showing the step history, sync status and tracker battery.
 */
class DashboardActivityFragment : ThemeableFragment() {

    /**
     * Kotlin coroutine scope that allows methods to launch coroutines from the Main thread context
     */
    private val mainScope = MainScope()
    /**
     * Set from outside through setGraphFragment. It receives the same step sums as the pager and
     * is told which day to highlight whenever the page changes.
     */
    private var graphFragment: HistoryGraphFragment? = null
    /**
     * Set through setHistoryListFragment and refreshed at the end of each presentStepHistory.
     */
    private var historyListFragment: HistoryListFragment? = null
    /**
     * Created lazily in presentStepHistory when null, and kept across view recreation because the
     * fragment instance is retained.
     */
    private var pageAdapter: DailyStepsPageAdapter? = null

    private lateinit var binding: FragmentDashboardBinding

    /**
     * Set by other code. It is read here only to check whether a sync is running before a battery
     * extract, and to show a failed sync status.
     */
    var activeTodayFragment: DailyStepsFragment? = null
    private var trackerImage: ImageView? = null
    private var syncMessage: TextView? = null
    private var syncProgress: ProgressBar? = null
    /**
     * True from the start of extractStepHistory until the service finishes or fails, the
     * connection fails, or the pairing prompt is cancelled. While it is true, further extract
     * requests return at once.
     */
    private var extractInProgress: Boolean = false
    private var viewPager: ViewPager? = null
    private var topPanel: View? = null

    private var batterylabel: TextView? = null
    private var batteryvalue: ProgressBar? = null
    private var tabHost: TabHost? = null
    val viewModel: DashboardActivityViewModel by activityViewModels()
    /**
     * Ticker channel that will be used to trigger battery updates
     */
    private val batteryTicker = ticker(BATTERY_STATUS_REFRESH_MS, 0)
    /**
     * The coroutine that reads the battery ticker. It is started in onStart only for
     * battery-powered trackers and cancelled in onStop.
     */
    private var batteryJob: Job? = null

    /**
     * Holds the most recently started progress animation.
     */
    private var progressAnimator: ObjectAnimator? = null

    /**
     * Null when the host activity is not a BluetoothActivity. In that case step and battery
     * extraction, step history presentation and tracker probing all do nothing.
     */
    private val bluetoothActivity: BluetoothActivity?
        get() = activity as? BluetoothActivity


    fun setHistoryListFragment(historyListFragment: HistoryListFragment) {
        Log.v(TAG, "setHistoryListFragment")
        this.historyListFragment = historyListFragment
    }

    internal fun setGraphFragment(graphFragment: HistoryGraphFragment) {
        Log.v(TAG, "setGraphFragment")
        this.graphFragment = graphFragment
    }

    /**
     * Widgets are wired, services created and tabs set up only while attached to an activity.
     * Otherwise the bound root is returned bare.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        Log.v(TAG, "onCreateView")

        binding = DataBindingUtil.inflate(inflater, R.layout.fragment_dashboard, container, false)
        binding.viewmodel = viewModel
        binding.lifecycleOwner = viewLifecycleOwner
        val rootView = binding.root
        if (activity != null) {
            trackerImage = rootView.findViewById(R.id.trackerImage)
            updateTrackerIcon()

            topPanel = rootView.findViewById(R.id.topPanel)
            syncMessage = rootView.findViewById(R.id.syncMessage)
            syncProgress = rootView.findViewById(R.id.syncProgress)
            themeWidget(syncProgress)

            // New device and tracker services are created on every view creation, replacing any
            // held by the activity-scoped view model.
            viewModel.deviceService = DeviceService(MyApp.applicationContext())
            viewModel.bandService = StepTrackerService(bluetoothActivity)
            // Each callback launches onto mainScope, so its view updates run on the main thread
            // whichever thread calls back.
            viewModel.bandService?.setServiceDelegate(object : ServiceDelegate {
                override fun serviceProgress(service: AbstractService, progress: Int) {
                    mainScope.launch {
                        animateSyncProgress(progress)
                    }
                }

                override fun serviceFinished(service: AbstractService) {
                    mainScope.launch {
                        /*
                         * sync time, then present the steps and battery status, and then sync the steps
                         * with the server
                         */
                        viewModel.bandService?.synchronizeTime()

                        // The pause sits between starting time synchronization and reading the
                        // step history. presentStepHistory reads local storage, not the tracker.
                        delay(2000)

                        presentStepHistory()

                        // Battery state is presented only when the active device implements
                        // BatteryPowered.
                        if (probeBatteryPoweredTracker() != null) {
                            presentBatteryPower()
                        }

                        syncStepsWithServer()

                        // Resetting progress and clearing the flag come last, so a tap during the
                        // post-sync work is still rejected as an extract in progress.
                        animateSyncProgress(0)
                        extractInProgress = false
                        presentLastSync()
                    }
                }

                override fun serviceFailed(service: AbstractService, message: String) {
                    mainScope.launch {
                        // Unlike the finish path, progress drops to 0 at once without animation,
                        // and the sync message is left unchanged.
                        activeTodayFragment?.showSyncStatus(false)
                        syncProgress?.progress = 0
                        extractInProgress = false
                    }
                }
            })
            viewPager = rootView.findViewById(R.id.pager)
            // A retained fragment outlives its activity: the new view's pages go to the new
            // activity's fragment manager.
            if (pageAdapter != null) pageAdapter = DailyStepsPageAdapter(requireActivity().supportFragmentManager)
            // Each page is one day. Selecting a page highlights the same index in the graph
            // fragment.
            viewPager?.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
                override fun onPageScrollStateChanged(state: Int) {
                }

                override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
                }

                override fun onPageSelected(position: Int) {
                    mainScope.launch {
                        graphFragment?.highlightAndShow(position)
                    }
                }
            })

            batterylabel = rootView.findViewById<TextView>(R.id.batteryLabel)
            batteryvalue = rootView.findViewById(R.id.batteryValue)
            themeWidget(batteryvalue)
            tabHost = rootView.findViewById(R.id.tabHost)

            // A TabHost found by id needs setup before any tab is added.
            tabHost!!.setup()
            var tabSpec = tabHost!!.newTabSpec("Tab One");
            tabSpec.setContent(R.id.tab1)
            tabSpec.setIndicator("Trend")
            tabHost!!.addTab(tabSpec)

            tabSpec = tabHost!!.newTabSpec("Tab Two");
            tabSpec.setContent(R.id.tab2)
            tabSpec.setIndicator("List")
            tabHost!!.addTab(tabSpec)

            themeWidget(rootView.findViewById<View>(R.id.tabHost))

            // Tapping the top panel starts a manual sync, subject to the in-progress check.
            topPanel?.setOnClickListener { extractStepHistory() }
            // The fragment instance is kept across configuration changes, so its fields, such as
            // the in-progress flag, survive recreation of the view.
            setRetainInstance(true)
        }

        return rootView
    }

    /**
     * Animates the bar from its current value to the target over 1000 ms. For example, a call with
     * 20 while the bar is at 10 sweeps 10 to 20. It is launched on mainScope so connection and
     * service callbacks can call it, and it does nothing when no progress bar was found.
     */
    fun animateSyncProgress(progress: Int) {
        mainScope.launch {
            syncProgress?.let { syncProgress ->
                val currentProgress = syncProgress.progress
                progressAnimator = ObjectAnimator.ofInt(syncProgress, "progress", currentProgress, progress)
                progressAnimator?.duration = 1000
                progressAnimator?.start()
            }
        }
    }

    /**
     * when this fragment becomes visible to the user, present the tracker, last sync and step history
     *
     * Called by system immediately before the layout is shown
     */
    override fun onStart() {
        Log.v(TAG, "onStart")

        super.onStart()

        // The battery widgets are shown and the refresh loop is started only for a battery-powered
        // active device. Otherwise both widgets are hidden.
        if (probeBatteryPoweredTracker() != null) {
            batterylabel?.visibility = View.VISIBLE
            batteryvalue?.visibility = View.VISIBLE

            /*
             * launch coroutine that loops over the battery ticker, triggering the battery
             * status to be presented every minute, until the fragment stops
             */
            batteryJob = mainScope.launch {
                // With an initial delay of 0 the ticker yields its first tick at once, so the
                // battery is presented immediately and then every 60000 ms until onStop.
                for (update in batteryTicker) {
                    presentBatteryPower()
                }
            }

        } else {
            batterylabel?.visibility = View.GONE
            batteryvalue?.visibility = View.GONE
        }

        // Tracker icon, last sync text and stored history are shown from local state first. The
        // extract starts one second later and goes through the same in-progress check.
        updateTrackerIcon()
        presentLastSync()
        presentStepHistory()

        /**
         * launch a coroutine in the main thread that will
         * sleep for one second and then trigger a step history extract to run
         */
        mainScope.launch() {
            delay(1000)
            extractStepHistory()
        }
    }

    override fun onStop() {
        // Only the loop job is cancelled here. The ticker channel lives until onDestroy, so a
        // later onStart reads from it again.
        batteryJob?.cancel()
        super.onStop()
    }

    override fun onDestroy() {
        // Cancelling mainScope also drops any pending delayed extract, sync or UI coroutine.
        batteryTicker.cancel()
        mainScope.cancel()
        super.onDestroy()
    }

    /**
     * associate this fragment with the DashboardActivity it is attached to
     */
    override fun onAttach(context: Context) {
        // Only a DashboardActivity host is told about this fragment. The safe cast yields null for
        // any other host, so the call is skipped.
        Log.v(TAG, "onAttach")
        super.onAttach(context)
        try {
            (activity as? DashboardActivity)?.onMainFragmentAttach(this)
        } catch (e: ClassCastException) {
            throw ClassCastException(
                activity?.toString() + " must implement OnFragmentInteractionListener"
            )
        }

    }

    /**
     * if already syncing, abort this function.
     * if a compatible device is paired, then:
     *
     * 1) connect to the device
     * 2) extract step history
     *
     */
    private fun extractStepHistory() {
        // Progress is set to 10 before connecting and to 20 on connection. After a 2.5 s pause the
        // tracker service extracts the history, and its delegate drives the rest. When the host is
        // not a BluetoothActivity, nothing happens and the flag stays false.
        Log.v(TAG, "extractStepHistory")
        if (extractInProgress) {
            Log.i(TAG, "Syncing already in progress")
            return
        }

        bluetoothActivity?.let { bluetoothAct ->
            extractInProgress = true
            syncMessage?.text = getString(R.string.syncing_message)
            animateSyncProgress(10)
            DeviceManager.getInstance(bluetoothAct).connectIfNeeded(object : DeviceManager.ConnectCallback {
                override fun connectSuccess(device: ConnectedDevice) {
                    mainScope.launch {
                        animateSyncProgress(20)

                        delay(2500)
                        viewModel.bandService?.extractStepHistory()
                    }
                }

                override fun connectProgress(device: ConnectedDevice?, message: String) {
                    mainScope.launch {
                        syncMessage?.text = message
                    }
                }

                override fun connectFail(reason: DeviceManager.FailReason, message: String) {
                    mainScope.launch {
                        /*
                         * show the error message as the sync status
                         */
                        when (reason) {
                            // NOT_PAIRED shows the default pairing prompt. SCAN_FAIL shows a
                            // prompt only for NOT_RECOGNIZED or NOT_CONFIGURED, and every other
                            // reason just shows the message.
                            DeviceManager.FailReason.NOT_PAIRED -> {
                                handleNotPaired()
                            }
                            DeviceManager.FailReason.SCAN_FAIL -> {
                                when {
                                    reason.scanFailReason == ScanFailReason.NOT_RECOGNIZED -> handleNotPaired("This tracker cannot be used on this device", "Pair another?")
                                    reason.scanFailReason == ScanFailReason.NOT_CONFIGURED -> handleNotPaired("This tracker is deprecated", "Pair another?")
                                }
                            }
                            else -> {}
                        }

                        // These steps run for every failure reason, after any prompt has been
                        // shown, so the flag is cleared even if the user goes on to pair a
                        // tracker.
                        animateSyncProgress(0)
                        syncMessage?.text = message
                        extractInProgress = false
                    }
                }
            })
        }
    }

    /**
     * extract battery status - only if sync is not happening
     */
    private fun extractBatteryStatus() {
        // Connects and asks the tracker service for battery status only when a today fragment
        // exists and is not syncing. A missing today fragment is also logged as a sync in
        // progress, and connection failures are only logged.
        Log.v(TAG, "extract battery status")

        activeTodayFragment?.let {
            if (!it.isSyncing) {
                bluetoothActivity?.let { activity ->
                    DeviceManager.getInstance(activity).connectIfNeeded(object : DeviceManager.ConnectCallback {
                        override fun connectProgress(device: ConnectedDevice?, message: String) {
                            Log.v(TAG, "connect progress " + message)
                        }

                        override fun connectSuccess(device: ConnectedDevice) {
                            Log.v(TAG, "connect success")
                            viewModel.bandService?.extractBatteryStatus()
                        }

                        override fun connectFail(reason: DeviceManager.FailReason, message: String) {
                            Log.v(TAG, "connect fail")
                        }
                    })
                }
                return
            }
        }

        Log.v(TAG, "Sync in progress, skipping battery status extract")
    }

    /**
     * Shows an error dialog whose OK opens ChooseTrackerActivity and whose cancel clears the
     * in-progress flag. The defaults cover the no-tracker case, while scan failures pass their own
     * texts. Nothing is shown when detached.
     */
    internal fun handleNotPaired(title: String = "There is no tracker paired", message: String = "Pair Tracker?") {
        activity?.let { activity ->
            val notPairedDialog = Dialogs.ErrorDialog().setErrorMessage(title, message, true)
            notPairedDialog.delegate = object : Dialogs.DialogDelegate {
                override fun onOk() {
                    Log.v(TAG, "handleNotPaired, user chose to pair tracker")
                    startActivity(Intent(activity, ChooseTrackerActivity::class.java))
                }

                override fun onCancel() {
                    Log.v(TAG, "handleNotPaired, user chose to cancel")
                    extractInProgress = false
                }
            }

            // Show Dialog
            notPairedDialog.show(activity.supportFragmentManager, "PAIR_DEVICE")
        }
    }

    /**
     * present the step sums from local storage in the pager, graph and list
     */
    internal fun presentStepHistory() {
        // Reads normalized daily step sums from local storage and stops early if there is no pager
        // or no sums. Pager, graph and list all get the same sums. An IllegalStateException is
        // logged and ends the update.
        Log.v(TAG, "presentStepHistory")

        bluetoothActivity?.let { activity ->
            mainScope.launch {
                try {
                    val viewPager = viewPager ?: return@launch
                    Log.d(TAG, "Step sums changed, refreshing UI")
                    val stepSums = StepsBlockService(activity).stepSumsByDay?.normalize() ?: return@launch

                    var justCreated = false
                    if (pageAdapter == null) {
                        Log.v(TAG, "page adapter was null")
                        justCreated = true
                        pageAdapter = DailyStepsPageAdapter(activity.supportFragmentManager)
                    }
                    // The adapter is first emptied and detached, then reattached and filled with
                    // the new sums.
                    pageAdapter?.setStepSums(StepSums())

                    try {
                        viewPager.adapter = null
                    } catch (e: IllegalStateException) {
                        /* if view detached from window, it can't be removed from the adapter */
                    }

                    viewPager.adapter = pageAdapter
                    pageAdapter?.setStepSums(stepSums)

                    /*
                     * set the adapter (and its step count data) for the graph fragment as well
                     */
                    graphFragment?.setStepSums(stepSums)


                    /*
                    * if the step sums were different than those we were using before, or if the page
                    * adapter needed to be created, update the current item index
                    */
                    if ((viewModel.currentSums != stepSums) || justCreated) {
                        // When the sums changed or the adapter is new, the pager jumps to the last
                        // page, at count minus one; with 14 pages, index 13 is selected. Otherwise
                        // the position already held in the view model is kept.
                        viewModel.currentSums = stepSums
                        viewModel.currentItem = pageAdapter!!.count - 1
                    }

                    /*
                     * set the page to the right position. this is done *after* setting the adapter since the
                     * adapter needed to know the step sums already
                     */
                    viewPager.currentItem = viewModel.currentItem

                    historyListFragment?.refresh()
                    graphFragment?.highlightAndShow(viewModel.currentItem)
                } catch (exception: IllegalStateException) {
                    Log.e(TAG, "Illegal State detected", exception)
                    return@launch
                }
            }
        }
    }

    /**
     * Business logic for syncing the steps block with the server
     */
    internal fun syncStepsWithServer() {
        // Uploads the step blocks not yet sent to the server. It does nothing when detached.
        Log.v(TAG, "syncStepsWithServer")
        activity?.let { activity ->
            StepsBlockService(activity).syncUnsynchronizedStepsBlocks()
        }
    }

    /**
     * Takes the last sync date of the paired device through the view model's device service. It
     * shows that date and time after "Last steps synced", or "No steps synced yet" when there is
     * no service, no paired device or no date.
     */
    internal fun presentLastSync() {
        Log.v(TAG, "presentLastSync")
        if (activity != null) {

            var lastSync: Date? = null
            viewModel.deviceService?.let { deviceService ->
                deviceService.pairedDevice?.let { device ->
                    lastSync = device.lastSync
                }
            }

            if (lastSync != null) {
                syncMessage?.text = "Last steps synced " + Formatters.dateFormatter().format(lastSync) + " " + Formatters.timeFormatter().format(lastSync)
            } else {
                Log.v(TAG, "presentLastSync nothing paired")
                syncMessage?.setText("No steps synced yet")
            }
        }
    }

    /**
     * Shows the battery widgets and asks the tracker for fresh status when the stored reading is
     * missing or too old. It then has the view model update the displayed power.
     */
    internal fun presentBatteryPower() {
        Log.v(TAG, "presentBatteryPower")
        if (activity != null) {
            batterylabel?.visibility = View.VISIBLE
            batteryvalue?.visibility = View.VISIBLE

            viewModel.deviceService?.let { deviceService ->

                deviceService.pairedDevice?.let { device ->
                    if (device.lastBatteryUpdate != null) {
                        // The absolute difference means a timestamp more than five minutes in the
                        // future also triggers a refresh. A reading from 6 minutes ago gives
                        // 360000 > 300000 and starts an extract; one from 4 minutes ago gives
                        // 240000 and is kept.
                        val nowUTC = Date().time

                        /*
                         * if the battery status is fresh, just use it as is. if 5 minutes or older, refresh it
                         */
                        if (Math.abs(nowUTC - device.lastBatteryUpdate!!.time) > BATTERY_CHECK_TIMEOUT_MS) {
                            Log.v(TAG, "Battery status deemed too old, refreshing battery status")
                            extractBatteryStatus()
                        }
                    } else {
                        extractBatteryStatus()
                    }

                }
            }

            // Runs at once whether or not an extract was started, so it reflects what is already
            // stored; an extract started above completes later.
            viewModel.updateBatteryPower()
        }
    }

    /**
     * Returns the DeviceManager's active device when it implements BatteryPowered. Otherwise it
     * returns null, which also happens when the host is not a BluetoothActivity or no device is
     * active.
     */
    internal fun probeBatteryPoweredTracker(): BatteryPowered? {
        Log.v(TAG, "presentBatteryPoweredTracker")

        bluetoothActivity?.let { bluetoothActivity ->
            DeviceManager.getInstance(bluetoothActivity).active?.let { device ->
                Log.v(TAG, "Active device = $device")

                if (device is BatteryPowered) {
                    Log.v(TAG, "Active device is battery powered")
                    return device
                } else {
                    Log.v(TAG, "Active device is not battery powered")
                }
            }
        }

        return null
    }

    /**
     * Starts from the phone icon and width, then swaps in the registry entry matching the paired
     * device's name. It sets the dashboard's find-my-tracker menu from that entry's buzzable flag,
     * or to false when nothing is paired. A paired name missing from the registry leaves the menu
     * flag unchanged.
     */
    private fun updateTrackerIcon() {
        Log.v(TAG, "updateTrackerIcon")

        activity?.let { activity ->
            var device: Device? = null
            viewModel.deviceService?.let { deviceService ->
                device = deviceService.pairedDevice
            }

            var deviceIconImage = DeviceRegistry.PHONE.icon
            var deviceIconImageWidth = DeviceRegistry.PHONE.iconWidth

            if (device != null) {
                val deviceName = device?.name!!
                val foundDevice = DeviceRegistry.findByName(deviceName)

                if (foundDevice != null) {
                    deviceIconImage = foundDevice.icon
                    deviceIconImageWidth = foundDevice.iconWidth
                    (activity as DashboardActivity).showFindMyTrackerMenu = foundDevice.isBuzzable
                }

            } else {
                (activity as DashboardActivity).showFindMyTrackerMenu = false
            }

            // For the SparkBand icon, a bracelet image from the current theme replaces the bundled
            // icon when the theme has a URL. This returns early, so the icon width is not applied
            // in that case.
            if (deviceIconImage == SparkBand.ICON) {
                val themeService = ThemeService(activity)
                val themeBraceletImageURL = themeService.currentTheme.braceletImageURL
                if (themeBraceletImageURL != null) {
                    ImageHelper.loadImagefromUrl(activity, themeBraceletImageURL, trackerImage)
                    return
                }
            }

            trackerImage?.setImageResource(deviceIconImage)
            trackerImage?.layoutParams?.width = deviceIconImageWidth
            trackerImage?.invalidate()
        }
    }

    /**
     * this is a pagination event handler. it will be invoked when the user taps the
     * tomorrow button [+]
     */
    fun gotoTomorrow() {
        viewPager?.let { viewPager ->
            val currentPage = viewPager.currentItem
            Log.v(TAG, "gotoTomorrow from $currentPage")
            // Pages run from 0 to the size of the current sums minus one. With 7 days, moving
            // forward from page 6 does nothing.
            if (currentPage < viewModel.currentSums.size() - 1) {
                val nextPage = currentPage + 1
                viewPager.setCurrentItem(nextPage, true)
            }
        }
    }

    /**
     * Moves one page back with animation and stops at page 0.
     */
    fun gotoYesterday() {
        viewPager?.let { viewPager ->
            val currentPage = viewPager.currentItem
            Log.v(TAG, "gotoYesterday from $currentPage")
            if (currentPage > 0) {
                val nextPage = currentPage - 1
                viewPager.setCurrentItem(nextPage, true)
            }
        }
    }

    /**
     * Any result, whatever its request code, finishes the host activity.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        Log.v(TAG, "Received " + requestCode + " result = " + resultCode)
        activity?.finish()
    }

    /**
     * BATTERY_STATUS_REFRESH_MS is the ticker period used in onStart. BATTERY_CHECK_TIMEOUT_MS
     * works out to 5 × 60 × 1000 = 300000 ms and is the age limit checked in presentBatteryPower.
     */
    companion object {

        internal val TAG = DashboardActivityFragment::class.java.simpleName

        /**
         * every minute we will refresh the battery status and associated text label in the view
         */
        private const val BATTERY_STATUS_REFRESH_MS = 60000L

        /**
         * defines how frequently to hit the API to get battery status. we will hit the API this
         * often at most.
         */
        private const val BATTERY_CHECK_TIMEOUT_MS = (/* 5 minutes */ 5 * 60 * 1000).toLong()

        const val REQUEST_TWITTER = 527
    }
}
