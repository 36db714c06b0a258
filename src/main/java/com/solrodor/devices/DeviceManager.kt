/*
 * Coordinates finding and connecting to the user's paired step tracker through one shared
 * instance. connectIfNeeded either reuses the remembered active device or first runs
 * discoverPairedDevice. That method reads the paired device, starts a DeviceCentral scan and, for
 * BLE models, arms a discovery timeout. A DiscoveryDelegate receives the scan result, stores it in
 * active and hands it back so attemptToConnectToDevice can connect under its own timeout. Both
 * timeouts are Runnables posted on main-looper handlers, and cancel clears every pending callback
 * on both handlers at once.
 */
package com.solrodor.devices

import android.os.Handler
import android.os.Looper
import android.util.Log
import com.solrodor.model.Device
import com.solrodor.services.ThemeService
import com.solrodor.services.device.DeviceService
import com.solrodor.services.device.StepSource
import com.solrodor.walkingchallenge.app.BluetoothActivity

/**
 * Only the companion object constructs it, and reset swaps in a fresh instance, so anyone holding
 * an older reference keeps the stale one.
 */
class DeviceManager private constructor() {
    private val connectHandler = Handler(Looper.getMainLooper())
    /**
     * Rebound on every getInstance call; discovery and the connect timeout dereference it with !!,
     * so it must be set before connecting.
     */
    var context: BluetoothActivity? = null
    private var central: DeviceCentral? = null
    private var connectRunner: Runnable? = null
    /**
     * Once set, connectIfNeeded skips scanning and connects to this device directly until reset
     * builds a new manager.
     */
    var active: ConnectedDevice? = null
    internal var discoverRunner: Runnable? = null
    internal val discoverHandler = Handler(Looper.getMainLooper())

    interface ConnectCallback {
        fun connectProgress(device: ConnectedDevice?, message: String)
        fun connectSuccess(device: ConnectedDevice)
        fun connectFail(reason: FailReason, message: String)
    }

    interface DiscoverCallback {
        fun discoverProgress(device: ConnectedDevice?, message: String)
        fun discoverSuccess(device: ConnectedDevice)
        fun discoverFail(device: ConnectedDevice?, reason: FailReason, message: String)
        fun noDevicePaired()
    }

    enum class FailReason {
        SCAN_FAIL, NO_BLUETOOTH, TIMEOUT, NOT_PAIRED;

        /**
         * Enum constants are single shared objects, so the value a scan failure stores on
         * SCAN_FAIL stays attached to that constant for every later use until the next failure
         * overwrites it.
         */
        var scanFailReason: ScanFailReason? = null
    }

    fun connectIfNeeded(callback: ConnectCallback) {
        Log.v(TAG, "connect if needed")
        if (central != null) {
            central!!.stopScan()
        }
        if (active == null) {
            Log.v(TAG, "active is null, calling discoverDevice")
            discoverPairedDevice(object : DiscoverCallback{
                override fun discoverProgress(device: ConnectedDevice?,
                                              message: String) {
                    callback.connectProgress(device, message)
                }

                override fun discoverSuccess(device: ConnectedDevice) {
                    Log.v(TAG, "active discovered, attempting connect to " + device.name)
                    // The delegate has already stored the device; storing it again keeps later
                    // calls on the direct-connect path.
                    active = device
                    attemptToConnectToDevice(device, callback)
                }

                override fun discoverFail(device: ConnectedDevice?, reason: FailReason,
                                          message: String) {
                    Log.v(TAG, "active not rediscovered")
                    callback.connectFail(reason, message)
                }

                override fun noDevicePaired() {
                    callback.connectFail(FailReason.NOT_PAIRED,
                        "No tracker paired")
                }
            })

        } else {
            Log.v(TAG, "active is present, calling attemptToConnectToDevice")
            attemptToConnectToDevice(active!!, callback)
        }
    }

    /**
     * Reports success at once when the central already holds this connection; otherwise posts a
     * timeout that disconnects and fails, and lets the connect completion remove that timeout.
     */
    private fun attemptToConnectToDevice(target: ConnectedDevice, callback: ConnectCallback) {
        Log.v(TAG, "attempt to connect to active")
        if (central != null && central!!.isConnected(target)) {
            Log.v(TAG, "already connected")
            callback.connectSuccess(target)
            return
        }
        if (central != null) {
            central!!.stopScan()
        }
        callback.connectProgress(target, "Connecting to " + target.name + " ...")
        connectRunner = object : Runnable {
            override fun run() {
                Log.v(TAG, "connect timed out")
                var msg = "Connect Timeout"
                var reason = FailReason.TIMEOUT
                // Only BLE targets get specific text: NO_BLUETOOTH when the adapter is off,
                // otherwise TIMEOUT with a tracker message; other device kinds keep the generic
                // timeout message.
                if (target is BLEDevice) {
                    if (!context!!.isBluetoothEnabled) {
                        msg = "Bluetooth is not enabled"
                        reason = FailReason.NO_BLUETOOTH
                    } else {
                        msg = "Tracker did not connect!"
                    }
                }
                target.disconnect()
                cancel()
                callback.connectFail(reason, msg)
            }
        }
        // Posted before connect, so a connect completion that never arrives still ends in
        // connectFail after 20000 ms.
        connectHandler.postDelayed(connectRunner!!, CONNECT_TIMEOUT_MILLIS.toLong())
        target.connect { device ->
            Log.i(TAG, "connect success")
            connectHandler.removeCallbacks(connectRunner!!)
            // cancel also drops any pending discovery timeout on the other handler.
            cancel()
            callback.connectSuccess(device)
        }
    }

    /**
     * Passing null as the token removes every pending Runnable and message on each handler, not
     * only the connect or discover runners.
     */
    internal fun cancel() {
        connectHandler.removeCallbacksAndMessages(null)
        discoverHandler.removeCallbacksAndMessages(null)
    }

    /**
     * Halts any scan and clears both timeouts but leaves the active device connected; reset is
     * what disconnects it.
     */
    fun abort() {
        Log.v(TAG, "abort")
        if (central != null) {
            central!!.stopScan()
        }
        cancel()
    }

    private fun discoverPairedDevice(callback: DiscoverCallback) {
        Log.v(TAG, "discover paired device")
        val ds = DeviceService(context)
        val paired = ds.pairedDevice
        if (paired != null) {
            // A paired record without a name throws here.
            val pairedName = paired.name!!
            Log.v(TAG, "paired device = $pairedName")
            // A new central replaces the previous one on each discovery, built from the paired
            // name and the current theme's step-source set.
            central = DeviceCentral(context!!, pairedName,
                ThemeService(context).currentTheme.stepSourceSet)
            central!!.setDelegate(DiscoveryDelegate(paired, callback))
            // Resolved by exact name or pattern; for unknown or non-BLE names the scan runs with
            // no discovery timeout.
            val registryEntry = DeviceRegistry.findByName(pairedName)

            //If we are looking for a BLE device, notify the callback of our state
            if (registryEntry != null && registryEntry.isBle) {
                callback.discoverProgress(null, "Looking for tracker $pairedName...")
                //Build our runnables to handle the discover timeout
                discoverRunner = Runnable {
                    Log.v(TAG, "discover timed out for $pairedName")
                    central?.stopScan()
                    cancel()
                    callback.discoverFail(null, FailReason.TIMEOUT, "Tracker $pairedName not found")
                }
                // The delay starts only when this block runs on the activity's UI thread.
                if (context != null) context!!.runOnUiThread {
                    discoverRunner?.let { discoverHandler.postDelayed(it, DISCOVER_TIMEOUT_MILLIS.toLong()) }
                }
            }
            if (central != null) { central!!.startScan(true) }
        } else {
            Log.v(TAG, "discover: no device paired")
            // Clears leftover timeouts from an earlier attempt before reporting, so none of them
            // can fire a second result.
            cancel()
            callback.noDevicePaired()
        }
    }

    /**
     * An inner class so it can write active and reach the manager's handlers; both outcomes stop
     * the scan and clear timeouts before notifying.
     */
    inner class DiscoveryDelegate(private val paired: Device, val callback: DiscoverCallback) : DeviceCentralDelegate {
        override fun deviceScanFailed(central: DeviceCentral, reason: ScanFailReason,
                                      message: String) {
            cleanupTrash(central)
            val failReason = FailReason.SCAN_FAIL
            failReason.scanFailReason = reason
            callback.discoverFail(null, failReason, message)
        }

        override fun deviceFound(central: DeviceCentral, device: ConnectedDevice) {
            cleanupTrash(central)
            Log.v(TAG, "deviceFound called " + device.name)
            Log.v(TAG, "discover success, device found = " + device.name
                + " paired = " + paired.name)
            active = device
            callback.discoverSuccess(active!!)
        }

        /**
         * Removes the discovery timeout, clears both handlers and stops the reporting central, so
         * no TIMEOUT failure follows a found or failed result.
         */
        private fun cleanupTrash(discoverCentral: DeviceCentral) {
            if (discoverRunner != null) {
                discoverHandler.removeCallbacks(discoverRunner!!)
            }
            cancel()
            discoverCentral.stopScan()
        }
    }

    companion object {
        internal val TAG = DeviceManager::class.java.simpleName
        /**
         * Created eagerly when the companion loads; reset replaces it.
         */
        private var ourInstance = DeviceManager()
        val CONNECT_TIMEOUT_MILLIS = 20000 // 20 sec
        val DISCOVER_TIMEOUT_MILLIS = 20000 // 20 sec

        @Synchronized
        fun getInstance(ctx: BluetoothActivity): DeviceManager {
            ourInstance.context = ctx
            return ourInstance
        }

        @Synchronized
        fun reset() {
            if (ourInstance.active != null) {
                ourInstance.active!!.disconnect()
            }
            ourInstance.abort()
            ourInstance = DeviceManager()
        }
    }
}
