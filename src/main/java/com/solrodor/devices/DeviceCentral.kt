/*
 * Reports trackers to the delegate through deviceFound, or reports one deviceScanFailed. startScan
 * works out which tracker kinds to look for from pairedName and the allowed step sources. scan
 * starts the MokoSupport scan, the phone's LE scan or both, and both feed sighted, which filters
 * by name and kind, reports each address once and builds a BLEDevice from the sighting. Failures
 * and trackers that are not BLE are reported synchronously inside startScan, so the delegate must
 * be set before that call.
 */
package com.solrodor.devices

import android.app.Activity
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.os.ParcelUuid
import android.util.Log
import com.fitpolo.support.MokoSupport
import com.solrodor.services.device.StepSource

/**
 * Finds trackers: with a paired name, the tracker of that name (trackers that are not BLE are
 * created at once, BLE ones are looked for over the air); without one, every BLE tracker of the
 * step sources allowed. FitPolo bracelets are scanned for through MokoSupport, the others with the
 * phone's BLE scanner filtered by their service UUID.
 */
class DeviceCentral(private val activity: Activity, private val pairedName: String?,
                    private val stepSources: Set<StepSource>) {
    private var centralDelegate: DeviceCentralDelegate? = null
    private var leScanCallback: ScanCallback? = null
    private var mokoScanning = false
    /**
     * Addresses already reported in the current scan; startScan clears it, so a new scan reports
     * every tracker again.
     */
    private val reported = HashSet<String>()
    private var stopOnFirstFound = false

    fun setDelegate(delegate: DeviceCentralDelegate?) {
        centralDelegate = delegate
    }

    fun isConnected(device: ConnectedDevice): Boolean = device.isConnected

    /**
     * With stopOnFirstFound the scan ends at the first tracker reported; otherwise it runs until
     * stopScan, reporting each tracker once.
     */
    fun startScan(stopOnFirstFound: Boolean) {
        this.stopOnFirstFound = stopOnFirstFound
        reported.clear()
        val kinds: List<DeviceRegistry>
        if (pairedName != null) {
            val kind = DeviceRegistry.findByName(pairedName)
            if (kind == null) {
                centralDelegate?.deviceScanFailed(this, ScanFailReason.NOT_RECOGNIZED, "Tracker $pairedName is not recognized")
                return
            }
            if (!stepSources.contains(kind.source)) {
                centralDelegate?.deviceScanFailed(this, ScanFailReason.NOT_CONFIGURED, "Tracker $pairedName is not used in this event")
                return
            }
            // A tracker that is not BLE needs no scan: one instance is created and reported at
            // once, and the call ends.
            if (!kind.isBle) {
                val device = kind.createInstance(activity)
                if (device == null) {
                    centralDelegate?.deviceScanFailed(this, ScanFailReason.NOT_RECOGNIZED, "Tracker $pairedName can't be used")
                } else {
                    centralDelegate?.deviceFound(this, device)
                }
                return
            }
            kinds = listOf(kind)
        } else {
            // Without a paired name, every allowed BLE kind is looked for; if none is allowed,
            // scan still checks Bluetooth but starts no scan.
            kinds = DeviceRegistry.getBleValues().filter { stepSources.contains(it.source) }
        }
        scan(kinds)
    }

    private fun scan(kinds: List<DeviceRegistry>) {
        val adapter = (activity.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager?)?.adapter
        if (adapter == null || !adapter.isEnabled) {
            centralDelegate?.deviceScanFailed(this, ScanFailReason.NO_BLUETOOTH, "Bluetooth is not enabled")
            return
        }
        if (kinds.contains(DeviceRegistry.FITPOLO)) {
            mokoScanning = true
            MokoSupport.getInstance().startScanDevice { found ->
                sighted(found.name, found.address, found.rssi, listOf(DeviceRegistry.FITPOLO))
            }
        }
        // FitPolo is left to MokoSupport, so the phone's scanner looks only for the other kinds.
        val leKinds = kinds.filter { it != DeviceRegistry.FITPOLO }
        val scanner = adapter.bluetoothLeScanner
        if (leKinds.isNotEmpty() && scanner != null) {
            // There is one filter per kind, by its service UUID, and a result matching any of the
            // filters is delivered.
            val filters = leKinds.map { ScanFilter.Builder().setServiceUuid(ParcelUuid(it.bleUUID)).build() }
            val callback = object : ScanCallback() {
                override fun onScanResult(callbackType: Int, result: ScanResult) {
                    // The advertised name is used first, then the device's cached name; results
                    // with neither are skipped, because sighted matches trackers by name.
                    val name = result.scanRecord?.deviceName ?: result.device.name ?: return
                    sighted(name, result.device.address, result.rssi, leKinds)
                }

                override fun onScanFailed(errorCode: Int) {
                    Log.e(TAG, "BLE scan failed: $errorCode")
                    // The scan is stopped before the failure is reported, so a scan the delegate
                    // starts from deviceScanFailed is left running.
                    stopScan()
                    centralDelegate?.deviceScanFailed(this@DeviceCentral, ScanFailReason.SCAN_ERROR, "Tracker scan failed ($errorCode)")
                }
            }
            // Kept because stopping an LE scan needs the same callback object.
            leScanCallback = callback
            scanner.startScan(filters, ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build(), callback)
        }
    }

    private fun sighted(name: String, address: String, rssi: Int, kinds: List<DeviceRegistry>) {
        // With a paired name, only that exact advertised name is accepted.
        if (pairedName != null && name != pairedName) return
        val kind = DeviceRegistry.findByName(name) ?: return
        // The kind must be one of those scanned for, and reported.add returns false for a known
        // address, so a tracker that advertises many times is reported only on its first result.
        if (!kinds.contains(kind) || !reported.add(address)) return
        // A new instance is made per reported tracker; a kind whose instance is not a BLEDevice is
        // skipped.
        val device = kind.createInstance(activity) as? BLEDevice ?: return
        device.seen(name, address, rssi)
        Log.v(TAG, "found $name at $address")
        // The scan stops before deviceFound, so a scan the delegate starts from that call is not
        // stopped at once.
        if (stopOnFirstFound) stopScan()
        centralDelegate?.deviceFound(this, device)
    }

    fun stopScan() {
        if (mokoScanning) {
            MokoSupport.getInstance().stopScanDevice()
            mokoScanning = false
        }
        // The callback is cleared after stopping and mokoScanning is reset, so a second stopScan
        // does nothing.
        leScanCallback?.let { callback ->
            (activity.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager?)?.adapter?.bluetoothLeScanner?.stopScan(callback)
            leScanCallback = null
        }
    }

    companion object {
        private val TAG = DeviceCentral::class.java.simpleName
    }
}
