/*
 * Common surface of every tracker the app can find and pair: DeviceCentral reports ConnectedDevice
 * instances, and callers then connect to them, query them and disconnect them.
 */
package com.solrodor.devices;

import java.util.Date;

/**
 * A tracker the app can connect to. Written in Java so that callers can use both the property form
 * ({@code device.name}) and the getter form ({@code device.getName()}).
 */
public interface ConnectedDevice {
    String getName();

    String getAddress();

    /** Signal strength of the last sighting (RSSI); 0 for trackers that are not seen over the air. */
    int getProximity();

    Date getTimeLastSeen();

    boolean isConnected();

    /** Connects, then calls the handler with this device. */
    void connect(DeviceConnectionHandler handler);

    void disconnect();
}
