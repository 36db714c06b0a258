/*
 * Drives the band over GATT. connect opens the connection, and onServicesDiscovered turns on TX
 * notifications through its config descriptor. Only a successful descriptor write marks the band
 * connected, calls the connection handler and starts the write chain. write queues byte arrays,
 * and each onCharacteristicWrite sends the next one. received collects history records until the
 * end marker and passes the battery level to the waiting handler. Delegate and handler calls are
 * posted to the main thread.
 */
package com.solrodor.devices

import android.app.Activity
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.solrodor.model.StepTrackerSteps
import com.solrodor.walkingchallenge.app.R
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.Date
import java.util.LinkedList
import java.util.TimeZone
import java.util.UUID

/**
 * The SparkBand bracelet. It talks over a UART-like GATT service: commands are written to the RX
 * characteristic and answers come as notifications of the TX characteristic, each starting with
 * the command byte (little-endian numbers):
 * - history `01 from:u32` (epoch seconds) -> records `01 start:u32 count:u16 duration:u16`, ended by a lone `01`
 * - battery `02` -> `02 percent:u8`
 * - buzz `03 on:u8`
 * - set time `04 now:u32 utcOffsetMinutes:i16`
 * - reset `05` (clears the stored history)
 * Writes are queued, as GATT allows one at a time.
 */
class SparkBand(private val activity: Activity) : StepTracker, BLEDevice, BatteryPowered, Buzzable {
    override var delegate: StepTrackerDelegate? = null
    private var name = ""
    private var address = ""
    private var proximity = 0
    private var timeLastSeen: Date? = null
    private var gatt: BluetoothGatt? = null
    private var connected = false
    /**
     * Kept so onDescriptorWrite can complete a connect that finishes asynchronously.
     */
    private var connectionHandler: DeviceConnectionHandler? = null
    private val writes = LinkedList<ByteArray>()
    /**
     * Guarded by the writes lock; true from sending a value until onCharacteristicWrite releases
     * the next.
     */
    private var writing = false
    /**
     * Records collected between startReadPedometerHistory and the end marker.
     */
    private val history = ArrayList<StepTrackerSteps>()
    private var batteryHandler: ((Int) -> Unit)? = null
    /**
     * GATT callbacks do not run on the main thread, so results are posted through this handler.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    override fun getName() = name

    override fun getAddress() = address

    override fun getProximity() = proximity

    override fun getTimeLastSeen() = timeLastSeen

    override fun isConnected() = connected

    override fun seen(name: String, address: String, rssi: Int) {
        this.name = name
        this.address = address
        this.proximity = rssi
        timeLastSeen = Date()
    }

    override fun connect(handler: DeviceConnectionHandler?) {
        connectionHandler = handler
        // When already connected, the handler is called at once without reconnecting.
        if (connected) {
            handler?.onComplete(this)
            return
        }
        val adapter = (activity.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter
        // Uses the address from seen; autoConnect false makes a direct connection attempt.
        gatt = adapter.getRemoteDevice(address).connectGatt(activity, false, gattCallback)
    }

    override fun disconnect() {
        gatt?.disconnect()
        // After close no callback arrives, so the state is cleared here.
        gatt?.close()
        gatt = null
        connected = false
        synchronized(writes) {
            writes.clear()
            // Resetting writing lets the next write start sending again instead of waiting for a
            // write result.
            writing = false
        }
    }

    override fun providesIntradaySteps() = true

    override fun startReadPedometerHistory(fromDate: Date) {
        // Cleared so that records from an earlier read do not mix with this one.
        synchronized(history) { history.clear() }
        delegate?.historyStepsProgress(this, 0.0, 0)
        // A fromDate of 1,700,000,000,000 ms is sent as 1,700,000,000 s in four bytes; toInt keeps
        // the low 32 bits, which is the u32 value.
        write(command(HISTORY, 4).putInt((fromDate.time / 1000).toInt()))
    }

    override fun stopReadPedometer() {}

    override fun readBatteryLevel(handler: (Int) -> Unit) {
        // Only one battery handler waits at a time; a second call replaces the first.
        batteryHandler = handler
        write(command(BATTERY, 0))
    }

    override fun buzzer(on: Boolean) {
        // Sends 03 01 to switch on and 03 00 to switch off.
        write(command(BUZZ, 1).put(if (on) 1.toByte() else 0.toByte()))
    }

    override fun synchronizeTime() {
        val now = System.currentTimeMillis()
        // UTC+2 gives 7,200,000 ms, which is 120 minutes; UTC−5 gives −300, so a signed short is
        // needed.
        val offsetMinutes = TimeZone.getDefault().getOffset(now) / 60000
        write(command(SET_TIME, 6).putInt((now / 1000).toInt()).putShort(offsetMinutes.toShort()))
    }

    override fun reset() {
        write(command(RESET, 0))
    }

    /**
     * The buffer is sized exactly, so array() after the puts is the whole message: battery is the
     * single byte 02.
     */
    private fun command(code: Byte, size: Int): ByteBuffer =
        ByteBuffer.allocate(1 + size).order(ByteOrder.LITTLE_ENDIAN).put(code)

    private fun write(buffer: ByteBuffer) {
        synchronized(writes) {
            writes.add(buffer.array())
            // The chain starts only when idle; otherwise onCharacteristicWrite sends this value
            // later.
            if (!writing) writeNext()
        }
    }

    // Called holding the writes lock.
    private fun writeNext() {
        // When the queue is empty or RX can't be found, writing is cleared, so the next write
        // starts the chain again.
        val value = writes.poll()
        val rx = gatt?.getService(serviceUUID)?.getCharacteristic(RX_UUID)
        if (value == null || rx == null) {
            writing = false
            return
        }
        writing = true
        @Suppress("DEPRECATION")
        rx.value = value
        @Suppress("DEPRECATION")
        gatt?.writeCharacteristic(rx)
    }

    private fun received(value: ByteArray) {
        // Empty notifications carry no command byte and are ignored.
        if (value.isEmpty()) return
        val buffer = ByteBuffer.wrap(value).order(ByteOrder.LITTLE_ENDIAN)
        when (buffer.get()) {
            // Eight bytes after the code make a record; a HISTORY notification with fewer bytes
            // ends the history.
            HISTORY -> if (buffer.remaining() >= 8) {
                val steps = StepTrackerSteps()
                steps.date = Date((buffer.int.toLong() and 0xffffffffL) * 1000)
                // The masks read the fields as unsigned: a count of FF FF becomes 65535, not −1.
                steps.count = buffer.short.toInt() and 0xffff
                steps.duration = buffer.short.toInt() and 0xffff
                synchronized(history) { history.add(steps) }
            } else {
                // The records are copied under the lock, so the posted delegate calls see a fixed
                // list.
                val steps = synchronized(history) { ArrayList(history) }
                // A last record starting at 1000 s and lasting 60 s gives a reading date of 1060
                // s; with no records, the reading date is now.
                val last = steps.lastOrNull()?.let { Date(it.date.time + it.duration * 1000L) } ?: Date()
                mainHandler.post {
                    delegate?.historyStepsProgress(this, 1.0, steps.sumOf { it.count })
                    delegate?.historyStepsExtracted(this, steps, last)
                }
            }
            BATTERY -> if (buffer.remaining() >= 1) {
                val percent = buffer.get().toInt() and 0xff
                val handler = batteryHandler
                // The handler is taken and cleared, so it runs once for one answer.
                batteryHandler = null
                mainHandler.post { handler?.invoke(percent) }
            }
        }
    }

    private val gattCallback = object : BluetoothGattCallback() {
        override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) {
            Log.v(TAG, "connection state $newState, status $status")
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                // connected waits until notifications are on, so commands are sent only once
                // answers can arrive.
                gatt.discoverServices()
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                // Clearing the flag makes a later connect open a new GATT connection instead of
                // completing at once.
                connected = false
            }
        }

        override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) {
            // Without the service or TX, notifications stay off and connected stays false.
            val tx = gatt.getService(serviceUUID)?.getCharacteristic(TX_UUID) ?: return
            gatt.setCharacteristicNotification(tx, true)
            val descriptor = tx.getDescriptor(CLIENT_CONFIG_UUID) ?: return
            @Suppress("DEPRECATION")
            descriptor.value = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
            @Suppress("DEPRECATION")
            gatt.writeDescriptor(descriptor)
        }

        override fun onDescriptorWrite(gatt: BluetoothGatt, descriptor: BluetoothGattDescriptor, status: Int) {
            // A failed descriptor write leaves the band unconnected and calls no handler.
            if (status != BluetoothGatt.GATT_SUCCESS) return
            connected = true
            timeLastSeen = Date()
            mainHandler.post { connectionHandler?.onComplete(this@SparkBand) }
            // Starts the write chain if it is idle, in case values are waiting in the queue.
            synchronized(writes) { if (!writing) writeNext() }
        }

        override fun onCharacteristicWrite(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, status: Int) {
            // A finished write releases the next queued value.
            synchronized(writes) { writeNext() }
        }

        // This overload with the value is the one called from Android 13 on.
        override fun onCharacteristicChanged(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, value: ByteArray) {
            if (characteristic.uuid == TX_UUID) received(value)
        }

        @Deprecated("Called before Android 13")
        override fun onCharacteristicChanged(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic) {
            @Suppress("DEPRECATION")
            if (characteristic.uuid == TX_UUID) received(characteristic.value)
        }
    }

    companion object {
        private val TAG = SparkBand::class.java.simpleName
        val ICON = R.drawable.bracelet

        @JvmField
        val serviceUUID: UUID = UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e")
        private val RX_UUID = UUID.fromString("6e400002-b5a3-f393-e0a9-e50e24dcca9e")
        private val TX_UUID = UUID.fromString("6e400003-b5a3-f393-e0a9-e50e24dcca9e")
        /**
         * The TX descriptor that onServicesDiscovered writes to turn notifications on.
         */
        private val CLIENT_CONFIG_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")

        /**
         * The command bytes also start the answers, which received tells apart by them.
         */
        private const val HISTORY: Byte = 1
        private const val BATTERY: Byte = 2
        private const val BUZZ: Byte = 3
        private const val SET_TIME: Byte = 4
        private const val RESET: Byte = 5
    }
}
