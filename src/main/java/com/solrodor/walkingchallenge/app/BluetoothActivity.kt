/*
 * Bluetooth counts as enabled only when the system BluetoothManager and its adapter both exist and
 * the adapter reports enabled; any missing piece reads as false.
 */
package com.solrodor.walkingchallenge.app

import android.bluetooth.BluetoothManager
import android.content.Context

/**
 * Screens that talk to trackers; DeviceManager asks them whether Bluetooth is on.
 */
open class BluetoothActivity : ThemeableActivity() {

    val isBluetoothEnabled: Boolean
        get() {
            val manager = getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager?
            return manager?.adapter?.isEnabled == true
        }
}
