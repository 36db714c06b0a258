/*
 * Maps each supported tracker model to its implementing class, name or name pattern, icon and step
 * source. Reflection on that class answers capability questions and builds instances. findByName
 * resolves a stored or advertised name to an entry, checking entries in declaration order so the
 * first exact or pattern match wins.
 */
package com.solrodor.devices

import android.app.Activity
import com.solrodor.devices.mock.MockTracker
import com.solrodor.services.device.StepSource
import java.util.UUID

/** An Enum to hold our Device Model references */
enum class DeviceRegistry(val clazz: Class<out Any>, val deviceName: String,
val icon: Int, val iconWidth: Int, val source: StepSource) {
    PHONE(PhoneStepTracker::class.java, PhoneStepTracker.NAME, PhoneStepTracker.ICON, 100, StepSource.PHONE),
    FITBIT(Fitbit::class.java, Fitbit.NAME, Fitbit.ICON, 200, StepSource.FITBIT),
    MOCK(MockTracker::class.java, MockTracker.name, PhoneStepTracker.ICON, 100, StepSource.MOCK),
    GARMIN(Garmin::class.java, Garmin.NAME, Garmin.ICON, 200, StepSource.GARMIN),
    GOOGLEFIT(GoogleFitApiStepTracker::class.java, GoogleFitApiStepTracker.name, GoogleFitApiStepTracker.getICON(), 100, StepSource.GOOGLEFIT),
    // Device names are matched as regular expressions
    SPARKBAND(SparkBand::class.java, "FITs.+|ATS.+|ADA.+|DD.+", SparkBand.ICON, 100, StepSource.SPARKBAND),
    FITPOLO(FitPolo::class.java, "FP .+", FitPolo.ICON, 100, StepSource.FITPOLO);

    /**
     * Both capability flags test the model class by type, so any subclass of Buzzable or BLEDevice
     * qualifies without a flag in the entry.
     */
    val isBuzzable: Boolean
        get() = Buzzable::class.java.isAssignableFrom(clazz)

    val isBle: Boolean
        get() = BLEDevice::class.java.isAssignableFrom(clazz)

    // Reads the static serviceUUID field by reflection
    val bleUUID: UUID
        get() {
            // Throws NoSuchFieldException if clazz itself declares no such field; get(null) works
            // only when the field is static.
            val uuid = clazz.getDeclaredField("serviceUUID")
            return uuid.get(null) as UUID
        }

    /**
     * Returns null only when the final no-argument attempt throws InstantiationException; other
     * reflection failures, such as an exception inside getInstance, propagate to the caller.
     */
    fun createInstance(activity: Activity): ConnectedDevice? {
        var instance: ConnectedDevice? = null
        try {
            instance = clazz.getMethod("getInstance", Activity::class.java).invoke(null,
                activity) as ConnectedDevice
        } catch (ignored: NoSuchMethodException) {
            // Fall back to a constructor taking the activity
            try {
                instance = clazz.getConstructor(Activity::class.java).newInstance(activity) as ConnectedDevice
            } catch (ignored: NoSuchMethodException) {
                // We catch, allowing for default constructor
                try {
                    instance = clazz.newInstance() as ConnectedDevice
                } catch (ignored: InstantiationException) {
                }

            }

        }

        return instance
    }

    companion object {
        fun findByName(name: String): DeviceRegistry? {
            for (device in DeviceRegistry.values()) {
                // Equality is tried first, then the pattern must match the whole name: "FP 12"
                // matches FITPOLO, but "FP " does not because .+ needs at least one character.
                if (device.deviceName == name ||
                    // Match with regex
                    device.deviceName.toRegex().matches(name)) {
                    return device
                }
            }
            return null
        }

        fun getBleValues(): List<DeviceRegistry> {
            val bleDeviceList = ArrayList<DeviceRegistry>()
            // Keeps declaration order.
            for (d in values()) if (d.isBle) bleDeviceList.add(d)
            return bleDeviceList
        }
    }
}
