/*
 * Lets the user find a tracker by switching its buzzer on or off.
 */
package com.solrodor.devices

/**
 * A tracker that can buzz, so the user can find it.
 */
interface Buzzable {
    fun buzzer(on: Boolean)
}
