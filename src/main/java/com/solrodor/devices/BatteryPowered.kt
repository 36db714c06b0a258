package com.solrodor.devices

/**
 * A tracker running on a battery whose level can be read.
 */
interface BatteryPowered {
    /** Reads the battery level and hands it, in percent, to the handler. */
    fun readBatteryLevel(handler: (Int) -> Unit)
}
