/*
 * Gets DeviceCentral's results: one call for each tracker found, or a failure with its reason.
 */
package com.solrodor.devices

interface DeviceCentralDelegate {
    fun deviceScanFailed(central: DeviceCentral, reason: ScanFailReason, message: String)

    fun deviceFound(central: DeviceCentral, device: ConnectedDevice)
}
