/*
 * Keeps the current user's single paired device in the local database and mirrors it to the server
 * through asynchronous REST callbacks. newPairedDevice replaces every stored device with a new one
 * and links it to the current user inside one transaction, while unpairDevice clears that link and
 * saves the user. syncPairedDeviceWithServer then reads the user's device. A device with id 0 is
 * created on the server and gets the server's id saved locally, a device with any other id is
 * updated, and no device at all leads to a server delete request. Server results are only logged
 * and never returned to callers.
 */
package com.solrodor.services.device

import android.content.Context
import android.util.Log

import com.solrodor.model.Device
import com.solrodor.model.rest.RestDevice
import com.solrodor.services.AbstractService
import com.solrodor.services.user.UserService

import java.sql.SQLException
import java.util.Date

import retrofit.Callback
import retrofit.RetrofitError
import retrofit.client.Response

/**
 * A null context throws here, before any member is set up.
 */
class DeviceService(context: Context?) : AbstractService(context!!) {
    companion object {
        internal val TAG = DeviceService::class.java.simpleName
    }

    private val userService: UserService

    init {
        userService = UserService(context!!)
    }

    fun syncPairedDeviceWithServer() {
        Log.v(TAG, "syncpairedDeviceWithServer")
        val paired = pairedDevice
        if (paired != null) {
            // An id of 0 marks a device that has only a local row, so it is created on the server
            // rather than updated.
            if (paired.id == 0) {
                rest.getRestDevice().create(RestDevice.Wrapper(paired), object : Callback<RestDevice.Wrapper> {
                    override fun success(wrapper: RestDevice.Wrapper, response: Response) {
                        // The server-assigned id is written back to the local row, so later syncs
                        // of this device take the update branch instead of creating it again.
                        paired.id = wrapper.device.id
                        try {
                            model.deviceDao.update(paired)
                        } catch (e: SQLException) {
                            Log.e(DeviceService.TAG, "device update failed", e)
                        }

                        Log.d(DeviceService.TAG, "server sync paired device success")
                    }

                    override fun failure(retrofitError: RetrofitError) {
                        Log.e(DeviceService.TAG, "server sync of paired device failed", retrofitError)
                    }
                });
            } else {
                updateDeviceOnServer(paired)
            }
        } else {
            deletePairedDeviceOnServer()
            // paired is always null in this branch.
            Log.d(DeviceService.TAG, "paired = " + paired + " paired id = N/A?")
        }
    }

    fun updateDeviceOnServer(device: Device) {
        Log.v(TAG, "updateDeviceOnServer")
        // The server call is keyed by the device id as a string. On success the response body is
        // ignored and the same local object is saved again.
        rest.getRestDevice().update(device.id.toString(), RestDevice.Wrapper(device), object : Callback<RestDevice.Wrapper> {
            override fun success(wrapper: RestDevice.Wrapper?, response: Response) {
                try {
                    model.deviceDao.update(device)
                    Log.d(DeviceService.TAG, "server sync paired device success")
                } catch (e: SQLException) {
                    Log.e(DeviceService.TAG, "Device not updated in local DB")
                }

            }

            override fun failure(retrofitError: RetrofitError) {
                Log.e(DeviceService.TAG, "server sync of paired device failed", retrofitError)
            }
        });
    }

    private fun deletePairedDeviceOnServer() {
        Log.v(TAG, "deleteDeviceOnServer")
        // Sends the id "0" rather than the id of any device, and changes nothing in the local
        // database.
        rest.getRestDevice().delete("0", object : Callback<Response> {
            override fun success(result: Response?, response: Response?) {
                Log.d(DeviceService.TAG, "server delete of paired device success")
            }

            override fun failure(retrofitError: RetrofitError?) {
                Log.e(DeviceService.TAG, "server delete of paired device failed", retrofitError)
            }
        })
    }

    fun unpairDevice() {
        val currentUser = userService.currentUser
        if (currentUser != null) {
            // The link is cleared and saved before syncing, so the sync finds no paired device and
            // sends the server delete. If the save throws, no sync is attempted.
            currentUser.pairedDevice = null
            try {
                model.userDao.update(currentUser)
                syncPairedDeviceWithServer()
            } catch (e: SQLException) {
                Log.wtf(TAG, "device unpair db update failed")
            }

        }
    }

    fun newPairedDevice(name: String, address: String?): Device? {
        Log.v(TAG, "pairing new device, name = " + name + ", address = " + address)
        val db = model.writableDatabase
        // The delete of old devices, the new row and the user link commit together or not at all.
        db.beginTransaction()
        // If the old devices cannot be deleted, no device is created and the transaction ends
        // without being marked successful.
        var success = deleteAll()
        var device: Device? = null

        if (success) {
            device = Device()
            device.name = name
            device.address = address
            device.createdAt = Date()
            try {
                model.deviceDao.create(device)
                val currentUser = userService.currentUser
                if (currentUser != null) {
                    currentUser.pairedDevice = device
                    model.userDao.update(currentUser)
                } else {
                    Log.e(TAG, "No current user in the DB")
                    // With no user to link, marking failure also rolls back the device row created
                    // just above.
                    success = false
                }

            } catch (e: SQLException) {
                Log.e(TAG, "Device creation error", e)
                success = false
            }

        }
        if (success) {
            db.setTransactionSuccessful()
        }
        db.endTransaction()
        // A rolled back pairing returns no device.
        return if (success) device else null
    }

    /**
     * Null both when there is no current user and when that user has no paired device.
     */
    val pairedDevice: Device? get() {
        val currentUser = userService.currentUser
        return if (currentUser != null) {
            currentUser.pairedDevice
        } else {
            Log.e(TAG, "No current user in the DB")
            null
        }
    }

    /**
     * True only when a delete builder was obtained and the unfiltered delete ran. A SQLException
     * is logged and gives false.
     */
    fun deleteAll(): Boolean {
        var deleted = false
        val deleteBuilder = model.deviceDao.deleteBuilder()
        try {
            if (deleteBuilder != null) {
                model.deviceDao.delete(deleteBuilder.prepare())
                deleted = true
            }
        } catch (e: SQLException) {
            Log.e(TAG, "Device delete all error", e)
        }

        return deleted
    }
}
