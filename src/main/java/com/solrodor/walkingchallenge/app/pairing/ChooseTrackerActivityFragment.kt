/*
 * Builds the tracker-choice screen. Each tracker type gets one click listener shared by its icon
 * and label, and options are hidden when the current theme's step sources or an availability check
 * exclude them. Choosing a tracker first unpairs any existing device through DeviceService, then
 * connects the chosen tracker with an AfterDeviceConnected handler. When a connection completes
 * with a device, the handler makes it the active device in DeviceManager, records and syncs the
 * pairing, and replaces this screen with the dashboard. The custom tracker option only opens
 * CustomTrackerActivity.
 */
package com.solrodor.walkingchallenge.app.pairing

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.solrodor.devices.ConnectedDevice
import com.solrodor.devices.DeviceConnectionHandler
import com.solrodor.devices.DeviceManager
import com.solrodor.devices.GoogleFitApiStepTracker
import com.solrodor.devices.PhoneStepTracker
import com.solrodor.devices.mock.MockTracker
import com.solrodor.helpers.ImageHelper
import com.solrodor.services.device.DeviceService
import com.solrodor.services.device.StepSource
import com.solrodor.walkingchallenge.app.BluetoothActivity
import com.solrodor.walkingchallenge.app.MyApp
import com.solrodor.walkingchallenge.app.R
import com.solrodor.walkingchallenge.app.ThemeableFragment
import com.solrodor.walkingchallenge.app.dashboard.DashboardActivity

/**
 * Lets the user choose the step tracker to pair with.
 */
class ChooseTrackerActivityFragment : ThemeableFragment() {

    /**
     * Null once the fragment is detached; if the host is not a BluetoothActivity, the cast throws.
     */
    private val bluetoothActivity: BluetoothActivity?
        get() = activity as BluetoothActivity?

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        val rootView = inflater.inflate(R.layout.fragment_personal_tracker, container, false)
        // Each tracker gets its own AfterDeviceConnected, but the handler holds no state and just
        // calls back into this fragment.
        bindListener(rootView, R.id.phoneIcon, R.id.phoneLabel, phoneClickListener(AfterDeviceConnected()))
        bindListener(rootView, R.id.fitIcon, R.id.fitLabel, googleFitClickListener(AfterDeviceConnected()))
        bindListener(rootView, R.id.fitbitIcon, R.id.fitbitLabel, fitbitClickListener(AfterDeviceConnected()))
        bindListener(rootView, R.id.mockFitbitIcon, R.id.mockFitbitLabel, mockFitbitClickListener(AfterDeviceConnected()))
        bindListener(rootView, R.id.garminIcon, R.id.garminLabel, garminClickListener(AfterDeviceConnected()))
        bindListener(rootView, R.id.customTrackerIcon, R.id.customTrackerLabel, customTrackerClickListener())

        // Listeners are bound before visibility is decided, so hidden options keep their listeners
        // but can't be tapped.
        determineVisibilities(rootView)
        handleBranding(rootView)

        return rootView
    }

    private fun garminClickListener(afterDeviceConnected: DeviceConnectionHandler): View.OnClickListener {
        return GarminClickListener(this, afterDeviceConnected)
    }

    private fun mockFitbitClickListener(afterDeviceConnected: DeviceConnectionHandler): View.OnClickListener {
        // Unlike the phone and Google Fit paths, the mock tracker is not stored as the activity's
        // pairingDevice, so onActivityResult never acts on it.
        return View.OnClickListener {
            Log.v(TAG, "Mock Fitbit tracker selected")
            unpair()
            val mockTracker = MockTracker(activity)
            mockTracker.connect(afterDeviceConnected)
        }
    }

    private fun fitbitClickListener(afterDeviceConnected: DeviceConnectionHandler): View.OnClickListener{
        return FitbitClickListener(this, afterDeviceConnected)
    }

    private fun googleFitClickListener(afterDeviceConnected: DeviceConnectionHandler): View.OnClickListener{
        return View.OnClickListener {
            Log.v(TAG, "Google Fit tracker selected")
            unpair()
            Log.v(TAG, "Tracker Unpair Completed")

            val googleFitInstance = GoogleFitApiStepTracker.getInstance(activity as Activity)
            // If getInstance returns null, the click ends after unpairing and no connection is
            // tried. The instance is stored before connect so the sign-in result in
            // ChooseTrackerActivity.onActivityResult can reach it and retry.
            if (googleFitInstance != null) {
                (activity as ChooseTrackerActivity).pairingDevice = googleFitInstance
                googleFitInstance.connect(afterDeviceConnected)
            }
        }
    }

    private fun phoneClickListener(afterDeviceConnected: DeviceConnectionHandler): View.OnClickListener {
        return View.OnClickListener {
            Log.v(TAG, "Phone tracker selected")
            unpair()
            // Stored the same way as Google Fit, though the host's onActivityResult handles only
            // server-connected and Google Fit request codes.
            val phoneInstance = PhoneStepTracker.getInstance(activity)
            (activity as ChooseTrackerActivity).pairingDevice = phoneInstance
            phoneInstance.connect(afterDeviceConnected)
        }
    }

    private fun customTrackerClickListener(): View.OnClickListener {
        return View.OnClickListener {
            Log.v(TAG, "Custom tracker selected")
            // No unpair or connect happens here; only the custom tracker screen is opened.
            gotoCustomTracker()
        }
    }

    private fun gotoCustomTracker() {
        val customTracker = Intent(context, CustomTrackerActivity::class.java)
        startActivity(customTracker)
    }

    private fun determineVisibilities(rootView: View) {
        // With no current theme, every option keeps its layout visibility, including the mock
        // tracker, whose flag is then never checked.
        val theme = currentTheme ?: return

        val stepSources = theme.stepSourceSet
        // The option is hidden when either the device can't provide phone steps or the theme omits
        // PHONE. For example, a theme that lists PHONE on a device without step support still
        // hides it.
        if (!PhoneStepTracker.isAvailable(requireContext()) || !stepSources.contains(StepSource.PHONE)) {
            rootView.findViewById<View>(R.id.phoneIcon).visibility = View.GONE
            rootView.findViewById<View>(R.id.phoneLabel).visibility = View.GONE
        }
        if (!GoogleFitApiStepTracker.isAvailable || !stepSources.contains(StepSource.GOOGLEFIT)) {
            rootView.findViewById<View>(R.id.fitIcon).visibility = View.GONE
            rootView.findViewById<View>(R.id.fitLabel).visibility = View.GONE
        }
        // The mock tracker ignores the theme and depends only on the app-wide flag.
        if (!MyApp.enableMockTracker) {
            rootView.findViewById<View>(R.id.mockFitbitIcon).visibility = View.GONE
            rootView.findViewById<View>(R.id.mockFitbitLabel).visibility = View.GONE
        }
        // Garmin and Fitbit depend only on the theme's set, with no availability check.
        if (!stepSources.contains(StepSource.GARMIN)) {
            rootView.findViewById<View>(R.id.garminIcon).visibility = View.GONE
            rootView.findViewById<View>(R.id.garminLabel).visibility = View.GONE
        }
        if (!stepSources.contains(StepSource.FITBIT)) {
            rootView.findViewById<View>(R.id.fitbitIcon).visibility = View.GONE
            rootView.findViewById<View>(R.id.fitbitLabel).visibility = View.GONE
        }

        // Decide whether to show custom tracker based on whether sparkband or fitpolo is available
        if (!stepSources.contains(StepSource.SPARKBAND) && !stepSources.contains(StepSource.FITPOLO)) {
            // The custom option stays visible if the set holds either SPARKBAND or FITPOLO, and is
            // hidden only when both are absent.
            rootView.findViewById<View>(R.id.customTrackerIcon).visibility = View.GONE
            rootView.findViewById<View>(R.id.customTrackerLabel).visibility = View.GONE
        }
    }

    /**
     * Handle things like adapting text and image labels to the current theme.
     */
    private fun handleBranding(rootView: View) {
        // Replace the generic bracelet icon with a themed picture of a bracelet, if one has
        // been specified.
        if (currentTheme?.braceletImage != null) {
            val braceletImage = rootView.findViewById<ImageView>(R.id.customTrackerIcon)
            braceletImage?.let { ImageHelper.loadImagefromUrl(activity, currentTheme!!.braceletImageURL, it) }
        }

        // Replace label for generic bracelet title with a themed title, if one has
        // been specified.
        if (currentTheme?.braceletTitle != null) {
            // A braceletTitle of Band gives the label Band Tracker, matching the title
            // CustomTrackerActivity builds.
            rootView.findViewById<TextView>(R.id.customTrackerLabel).text = "${currentTheme?.braceletTitle} Tracker"
        }

        // Remove branding footer if not relevant for the current theme
        if (currentTheme?.brandingFooterImage.isNullOrBlank()) {
            // isNullOrBlank is also true when there is no theme, so the footer is hidden then too.
            rootView.findViewById<View>(R.id.brandingFooter).visibility = View.GONE
        }
    }

    /**
     * Bind the same click listener to an icon and its label.
     */
    private fun bindListener(
        rootView: View,
        iconId: Int,
        labelId: Int,
        listener: View.OnClickListener
    ) {
        // Both ids must exist in the inflated layout; a missing view makes findViewById return
        // null and this call throws.
        rootView.findViewById<View>(iconId).setOnClickListener(listener)
        rootView.findViewById<View>(labelId).setOnClickListener(listener)
    }

    private fun gotoDashboard() {
        val dashboard = Intent(context, DashboardActivity::class.java)
        startActivity(dashboard)
        // Finishing the host takes the choice screen off the back stack, so back from the
        // dashboard doesn't return here.
        requireActivity().finish()
    }

    /**
     * Do anything needed prior to pairing with a new device, such as unpairing devices already
     * present.
     */
    internal fun unpair() {
        // A new DeviceService is created for each call instead of being held by the fragment.
        val deviceService = DeviceService(activity)
        deviceService.unpairDevice()
    }

    /**
     * Record a new paired device and sync the pairing with the server.
     */
    private fun recordNewPairedDevice(device: ConnectedDevice) {
        val deviceService = DeviceService(activity)
        // Only the device name is recorded, and the second argument is always null here. The sync
        // runs after the local record so it sends the new pairing.
        deviceService.newPairedDevice(device.name, null)
        deviceService.syncPairedDeviceWithServer()
    }

    inner class AfterDeviceConnected: DeviceConnectionHandler {
        override fun onComplete(device: ConnectedDevice?) {
            // Record pairing if applicable
            Log.v(TAG, "Device connected: ${device?.getName()}" )
            // A null device means no connection was made, so nothing is recorded and the choice
            // screen stays open.
            if (device != null) {
                // If the fragment has detached by the time the connection completes,
                // bluetoothActivity is null and the connected device is neither made active nor
                // recorded.
                bluetoothActivity?.let {
                    DeviceManager.getInstance(it).active = device
                    recordNewPairedDevice(device)
                    gotoDashboard()
                }
            }
        }
    }

    companion object {
        var TAG: String = ChooseTrackerActivityFragment::class.java.simpleName
    }

}
