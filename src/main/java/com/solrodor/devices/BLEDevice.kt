package com.solrodor.devices

/**
 * A Bluetooth Low Energy tracker. Its class holds a static `serviceUUID` (see DeviceRegistry.bleUUID) that scans
 * look for.
 */
interface BLEDevice : ConnectedDevice {
    /** Records a sighting in a scan: the advertised name, the Bluetooth address and the signal strength. */
    fun seen(name: String, address: String, rssi: Int)

    /** Sets the tracker's clock to the phone's. */
    fun synchronizeTime()
}
