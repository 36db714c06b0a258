/*
 * Callback given to ConnectedDevice.connect and called with the connected device.
 */
package com.solrodor.devices;

/**
 * Called once a device has connected.
 */
public interface DeviceConnectionHandler {
    void onComplete(ConnectedDevice device);
}
