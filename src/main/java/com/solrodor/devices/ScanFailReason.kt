package com.solrodor.devices

/**
 * Why a DeviceCentral scan could not find the paired tracker.
 */
enum class ScanFailReason {
    /** The paired name matches no tracker the app knows. */
    NOT_RECOGNIZED,
    /** The tracker kind is not among the current theme's step sources. */
    NOT_CONFIGURED,
    /** The phone has no Bluetooth or it is switched off. */
    NO_BLUETOOTH,
    /** The phone's Bluetooth scan reported an error. */
    SCAN_ERROR
}
