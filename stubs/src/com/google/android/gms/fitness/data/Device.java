// Stands in for com.google.android.gms.fitness.data.Device (Google Fit, part of Google Play services), a host program
// these machines lack. Plain stand-in: the phone described by android.os.Build.
package com.google.android.gms.fitness.data;

import android.content.Context;
import android.os.Build;

public final class Device {
    public static final int TYPE_PHONE = 1;

    private final String manufacturer;
    private final String model;
    private final int type;

    private Device(String manufacturer, String model, int type) {
        this.manufacturer = manufacturer;
        this.model = model;
        this.type = type;
    }

    public static Device getLocalDevice(Context context) {
        return new Device(Build.MANUFACTURER, Build.MODEL, TYPE_PHONE);
    }

    public String getManufacturer() {
        return manufacturer;
    }

    public String getModel() {
        return model;
    }

    public int getType() {
        return type;
    }
}
