// Stands in for com.fitpolo.support.MokoSupport, the FitPolo bracelet SDK, which no registry serves. Plain stand-in:
// one bracelet ("FP 703") that scans, connects, buzzes, keeps its clock and battery level, and answers step reads
// from the step records a run or a test stores with recordSteps. Callbacks arrive on the main thread, as the SDK's do.
package com.fitpolo.support;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class MokoSupport {
    public static final String BRACELET_NAME = "FP 703";
    public static final String BRACELET_ADDRESS = "C0:FF:EE:00:07:03";

    public interface ScanDeviceCallback {
        void onScanDevice(BleDevice device);
    }

    public interface ConnStateCallback {
        void onConnectSuccess();

        void onConnectFailure();
    }

    public interface StepsCallback {
        void onSteps(List<StepRecord> records);
    }

    public interface BatteryCallback {
        void onBattery(int percent);
    }

    public static final class BleDevice {
        public final String name;
        public final String address;
        public final int rssi;

        BleDevice(String name, String address, int rssi) {
            this.name = name;
            this.address = address;
            this.rssi = rssi;
        }
    }

    public static final class StepRecord {
        public final Date start;
        public final int count;
        public final int durationSeconds;

        StepRecord(Date start, int count, int durationSeconds) {
            this.start = start;
            this.count = count;
            this.durationSeconds = durationSeconds;
        }
    }

    private static final MokoSupport INSTANCE = new MokoSupport();
    private static final List<StepRecord> RECORDS = new ArrayList<>();
    private static int batteryPercent = 100;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private Context context;
    private ScanDeviceCallback scanCallback;
    private String connectedAddress;
    private int buzzCount;

    public static MokoSupport getInstance() {
        return INSTANCE;
    }

    /** Stores a step record in the bracelet, as its sensor would. */
    public static synchronized void recordSteps(Date start, int count, int durationSeconds) {
        RECORDS.add(new StepRecord(start, count, durationSeconds));
    }

    public static synchronized void clear() {
        RECORDS.clear();
        batteryPercent = 100;
    }

    public static void setBatteryPercent(int percent) {
        batteryPercent = percent;
    }

    public void init(Context context) {
        this.context = context;
    }

    /** The bracelet advertises until stopScanDevice. */
    public void startScanDevice(ScanDeviceCallback callback) {
        scanCallback = callback;
        handler.post(() -> {
            if (scanCallback == callback) {
                callback.onScanDevice(new BleDevice(BRACELET_NAME, BRACELET_ADDRESS, -60));
            }
        });
    }

    public void stopScanDevice() {
        scanCallback = null;
    }

    public void connDevice(Context context, String address, ConnStateCallback callback) {
        handler.post(() -> {
            if (BRACELET_ADDRESS.equals(address)) {
                connectedAddress = address;
                callback.onConnectSuccess();
            } else {
                callback.onConnectFailure();
            }
        });
    }

    public boolean isConnDevice(Context context, String address) {
        return address != null && address.equals(connectedAddress);
    }

    public void disConnectBle() {
        connectedAddress = null;
    }

    /** The stored records starting at or after from, oldest first. */
    public void readSteps(Date from, StepsCallback callback) {
        List<StepRecord> found = new ArrayList<>();
        synchronized (MokoSupport.class) {
            for (StepRecord record : RECORDS) {
                if (!record.start.before(from)) {
                    found.add(record);
                }
            }
        }
        found.sort((a, b) -> a.start.compareTo(b.start));
        handler.post(() -> callback.onSteps(found));
    }

    public void readBattery(BatteryCallback callback) {
        int percent = batteryPercent;
        handler.post(() -> callback.onBattery(percent));
    }

    public void shake() {
        buzzCount++;
    }

    public int getBuzzCount() {
        return buzzCount;
    }

    /** The stand-in bracelet keeps the phone's clock. */
    public void syncTime(Date now) {
    }

    /** Clears the bracelet's stored records, as a factory reset does. */
    public void reset() {
        synchronized (MokoSupport.class) {
            RECORDS.clear();
        }
    }
}
