/*
 * Lists the step trackers that a DeviceCentral scan finds and pairs the one the user taps. The
 * scan uses the current theme's step source set. onStart empties the list and starts a new scan,
 * and onStop stops it. deviceFound adds each device to found and to the adapter at the same time,
 * so a list position points at the matching device. Pairing stops the scan and drops the old
 * pairing, then connects. Once connected, it makes the device active, records it with
 * DeviceService, syncs it to the server and replaces this screen with the dashboard.
 */
package com.solrodor.walkingchallenge.app.pairing

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ListView
import android.widget.TextView
import com.solrodor.devices.ConnectedDevice
import com.solrodor.devices.DeviceCentral
import com.solrodor.devices.DeviceCentralDelegate
import com.solrodor.devices.DeviceManager
import com.solrodor.devices.ScanFailReason
import com.solrodor.devices.StepTracker
import com.solrodor.services.ThemeService
import com.solrodor.services.device.DeviceService
import com.solrodor.walkingchallenge.app.BluetoothActivity
import com.solrodor.walkingchallenge.app.R
import com.solrodor.walkingchallenge.app.ThemeableFragment
import com.solrodor.walkingchallenge.app.dashboard.DashboardActivity

/**
 * Scans for the bracelets the event allows, lists those found and pairs the one chosen. With
 * resetTrackerOnPair the bracelet's stored steps are cleared once it is connected.
 */
class CustomTrackerActivityFragment : ThemeableFragment(), DeviceCentralDelegate {
    var resetTrackerOnPair = false
    private var central: DeviceCentral? = null
    /**
     * Kept parallel to the adapter's names: the row at list position n is found[n]. Both are
     * cleared together in onStart and added to together in deviceFound.
     */
    private val found = ArrayList<ConnectedDevice>()
    private var adapter: ArrayAdapter<String>? = null
    private var status: TextView? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val rootView = inflater.inflate(R.layout.fragment_custom_tracker, container, false)
        status = rootView.findViewById(R.id.scanStatus)
        adapter = ArrayAdapter(requireContext(), android.R.layout.simple_list_item_1, ArrayList<String>())
        val list = rootView.findViewById<ListView>(R.id.trackerList)
        list.adapter = adapter
        // The tapped position indexes found directly, which relies on found and the adapter
        // staying in step.
        list.setOnItemClickListener { _, _, position, _ -> pair(found[position]) }
        return rootView
    }

    override fun onStart() {
        super.onStart()
        val activity = requireActivity()
        // Emptied on every start, so devices from an earlier scan are not listed. Nothing is
        // deduplicated, so a device reported twice shows twice.
        found.clear()
        adapter?.clear()
        status?.text = "Looking for trackers..."
        // A new central is built on each start. The previous one was stopped in onStop.
        central = DeviceCentral(activity, null, ThemeService(activity).currentTheme.stepSourceSet)
        central!!.setDelegate(this)
        central!!.startScan(false)
    }

    override fun onStop() {
        // Safe call, because onStop can follow a start in which no central was created yet.
        central?.stopScan()
        super.onStop()
    }

    override fun deviceFound(central: DeviceCentral, device: ConnectedDevice) {
        Log.v(TAG, "found ${device.name}")
        found.add(device)
        adapter?.add(device.name)
        status?.text = "Tap your tracker to pair it"
    }

    override fun deviceScanFailed(central: DeviceCentral, reason: ScanFailReason, message: String) {
        status?.text = message
    }

    private fun pair(device: ConnectedDevice) {
        // Once a device is chosen, no more devices are added to the list.
        central?.stopScan()
        status?.text = "Connecting to ${device.name} ..."
        // The previous pairing is dropped before connect is called, whatever the connection's
        // outcome.
        DeviceService(activity).unpairDevice()
        device.connect { connected ->
            val activity = activity as? BluetoothActivity ?: return@connect
            if (resetTrackerOnPair) {
                (connected as? StepTracker)?.reset()
            }
            // The device is made active before it is recorded and synced, and the dashboard is
            // started last. finish then removes the pairing screen from the back stack.
            DeviceManager.getInstance(activity).active = connected
            val deviceService = DeviceService(activity)
            deviceService.newPairedDevice(connected.name, connected.address)
            deviceService.syncPairedDeviceWithServer()
            startActivity(Intent(activity, DashboardActivity::class.java))
            activity.finish()
        }
    }

    companion object {
        private val TAG = CustomTrackerActivityFragment::class.java.simpleName
    }
}
