/*
 * Wraps one scanned BLE device and acts as its own GATT callback. connect starts a single
 * connectGatt for all callers that ask while the link opens, and answers them together once
 * service discovery succeeds. Reads, writes and notification changes are queued as closures, and
 * next starts one only while connected and not busy. A closure that fails at once calls
 * commandDone itself; otherwise the matching GATT callback does. The pending fields tie each GATT
 * answer to its command, and every lost link goes through linkLost.
 */
package com.zenralor.microbot.BLE

import android.annotation.SuppressLint
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothProfile
import android.content.Context
import com.zenralor.microbot.MIBHal
import java.util.LinkedList
import java.util.UUID

/**
 * A BLE device found by a scan, keyed by its address in BLEService. Its GATT commands run one at a
 * time: each is finished by its GATT callback before the next one starts.
 */
@SuppressLint("MissingPermission")
class Peripheral(val device: BluetoothDevice, var rssi: Int, var advertisingData: ByteArray) : BluetoothGattCallback() {

    interface ConnectCallback {
        fun result(device: BluetoothDevice)
        fun error(device: BluetoothDevice?, code: Int, reason: String)
    }

    interface ReadCallback {
        fun read(value: ByteArray)
        fun error(reason: String)
    }

    interface WriteCallback {
        fun success()
        fun error(reason: String, code: Int?)
    }

    interface NotificationCallback {
        fun notified(value: ByteArray)
        fun error(reason: String)
        fun removed()
    }

    private var gatt: BluetoothGatt? = null
    /**
     * Set only after services are discovered, so next holds every queued command until then.
     */
    private var connected = false
    /**
     * True from connectGatt until discovery succeeds or the link drops; linkLost reads it to
     * choose between failing the waiting connectors and reporting a disconnection.
     */
    private var connecting = false
    private val connectCallbacks = ArrayList<ConnectCallback>()

    /**
     * Commands run in the order they were queued; the list and busy are changed only under this
     * list's lock.
     */
    private val commands = LinkedList<() -> Unit>()
    private var busy = false
    /**
     * Set just before a GATT operation starts and taken back by its callback; a callback that
     * finds it null ignores the answer.
     */
    private var pendingRead: ReadCallback? = null
    private var pendingWrite: WriteCallback? = null
    private var pendingDescriptor: (() -> Unit)? = null
    /**
     * One callback per characteristic, under key(service, characteristic); registering again for
     * the same pair replaces the earlier callback.
     */
    private val notifyCallbacks = HashMap<String, NotificationCallback>()

    fun update(rssi: Int, scanRecord: ByteArray) {
        this.rssi = rssi
        this.advertisingData = scanRecord
    }

    fun isConnected(): Boolean = connected

    fun isConnecting(): Boolean = connecting

    /**
     * Answers at once when connected. Otherwise the callback waits in connectCallbacks, and only
     * the first caller starts connectGatt, without auto-connect.
     */
    fun connect(context: Context, callback: ConnectCallback) {
        if (connected) {
            callback.result(device)
            return
        }
        // Callers that ask while a connection is being made wait for that same connection.
        connectCallbacks.add(callback)
        if (!connecting) {
            connecting = true
            gatt = device.connectGatt(context, false, this)
        }
    }

    fun disconnect() {
        val current = gatt ?: return
        // Cleared first, so the disconnected state that this brings is reported once, below.
        gatt = null
        current.disconnect()
        current.close()
        linkLost()
    }

    /**
     * The characteristic is looked up when the command runs, not when it is queued. A missing
     * characteristic or a refused readCharacteristic ends the command at once with an error;
     * otherwise onCharacteristicRead ends it.
     */
    fun queueRead(callback: ReadCallback, service: UUID, characteristic: UUID) {
        queue {
            val found = characteristic(service, characteristic)
            if (found == null) {
                callback.error("Failed to read, no characteristic $characteristic in service $service")
                commandDone()
            } else {
                pendingRead = callback
                if (!gatt!!.readCharacteristic(found)) {
                    pendingRead = null
                    callback.error("Failed to read characteristic $characteristic")
                    commandDone()
                }
            }
        }
    }

    fun queueWrite(callback: WriteCallback, service: UUID, characteristic: UUID, data: ByteArray, writeType: Int) {
        queue {
            val found = characteristic(service, characteristic)
            if (found == null) {
                callback.error("Failed to write, no characteristic $characteristic in service $service", null)
                commandDone()
            } else {
                found.writeType = writeType
                pendingWrite = callback
                val status = gatt!!.writeCharacteristic(found, data, writeType)
                // The identity check skips the error when onCharacteristicWrite has already taken
                // and cleared pendingWrite, so the callback is not answered twice.
                if (status != BluetoothGatt.GATT_SUCCESS && pendingWrite === callback) {
                    pendingWrite = null
                    callback.error("Failed to write characteristic $characteristic", status)
                    commandDone()
                }
            }
        }
    }

    /**
     * The callback is stored only in finished, which runs after the descriptor write succeeds;
     * notifications that arrive before then find no callback and are dropped.
     */
    fun queueRegisterNotifyCallback(callback: NotificationCallback, service: UUID, characteristic: UUID) {
        queue {
            setNotification(callback, service, characteristic, true) {
                notifyCallbacks[key(service, characteristic)] = callback
            }
        }
    }

    fun queueRemoveNotifyCallback(callback: NotificationCallback, service: UUID, characteristic: UUID) {
        queue {
            setNotification(callback, service, characteristic, false) {
                notifyCallbacks.remove(key(service, characteristic))
                callback.removed()
            }
        }
    }

    /**
     * Switches local delivery with setCharacteristicNotification, then writes the enable or
     * disable value to the client configuration descriptor. A missing characteristic or
     * descriptor, or either call being refused, ends the command with an error; otherwise
     * onDescriptorWrite ends it.
     */
    private fun setNotification(callback: NotificationCallback, service: UUID, characteristic: UUID,
                                enable: Boolean, finished: () -> Unit) {
        val found = characteristic(service, characteristic)
        val descriptor = found?.getDescriptor(CLIENT_CONFIGURATION)
        if (found == null || descriptor == null || !gatt!!.setCharacteristicNotification(found, enable)) {
            callback.error("Failed to set notification of characteristic $characteristic in service $service")
            commandDone()
            return
        }
        val value = if (enable) BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
            else BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE
        pendingDescriptor = finished
        if (gatt!!.writeDescriptor(descriptor, value) != BluetoothGatt.GATT_SUCCESS && pendingDescriptor != null) {
            pendingDescriptor = null
            callback.error("Failed to write client configuration of characteristic $characteristic")
            commandDone()
        }
    }

    private fun characteristic(service: UUID, characteristic: UUID): BluetoothGattCharacteristic? {
        return gatt?.getService(service)?.getCharacteristic(characteristic)
    }

    /**
     * Registration and onCharacteristicChanged both build the key this way, so the two UUID texts
     * joined by a slash must match exactly.
     */
    private fun key(service: UUID, characteristic: UUID) = "$service/$characteristic"

    private fun queue(command: () -> Unit) {
        synchronized(commands) { commands.add(command) }
        next()
    }

    /** Starts the next command, once connected; commands queued before that wait for the connection. */
    private fun next() {
        val command = synchronized(commands) {
            // This return leaves next itself, because synchronized is an inline function; nothing
            // is taken from the list.
            if (busy || !connected || commands.isEmpty()) return
            busy = true
            commands.poll()
        }
        command?.invoke()
    }

    /**
     * Commands that fail at once call this from inside next, so a run of failures is worked off on
     * the same call stack.
     */
    private fun commandDone() {
        synchronized(commands) { busy = false }
        next()
    }

    /**
     * Resets all connection and queue state. Queued commands are dropped, pending callbacks are
     * cleared without being called, and notification registrations must be queued again after
     * reconnecting. A link still being made fails every waiting connector with GATT_FAILURE;
     * otherwise MIBHal is told of the disconnection.
     */
    private fun linkLost() {
        val wasConnecting = connecting
        connected = false
        connecting = false
        gatt = null
        synchronized(commands) {
            commands.clear()
            busy = false
        }
        pendingRead = null
        pendingWrite = null
        pendingDescriptor = null
        notifyCallbacks.clear()
        if (wasConnecting) {
            // Copied and cleared before the calls, so a callback that calls connect again adds to
            // an empty list rather than the one being iterated.
            val waiting = ArrayList(connectCallbacks)
            connectCallbacks.clear()
            waiting.forEach { it.error(device, BluetoothGatt.GATT_FAILURE, "Failed to connect to ${device.address}") }
        } else {
            MIBHal.handleDisconnectedBleDevice(device)
        }
    }

    /**
     * A successful connect stores the gatt and starts discovery, while connected stays false until
     * onServicesDiscovered. A disconnection is handled only while this.gatt is set.
     */
    override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) {
        if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED) {
            this.gatt = gatt
            // Discovery was refused. Since connecting is still true, linkLost fails the waiting
            // connectors.
            if (!gatt.discoverServices()) {
                gatt.close()
                linkLost()
            }
        } else if (this.gatt != null && newState == BluetoothProfile.STATE_DISCONNECTED) {
            gatt.close()
            linkLost()
        }
    }

    /**
     * connected is set before next, which would otherwise return at once and leave the commands
     * queued during connection waiting.
     */
    override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) {
        if (status == BluetoothGatt.GATT_SUCCESS) {
            connected = true
            connecting = false
            val waiting = ArrayList(connectCallbacks)
            connectCallbacks.clear()
            waiting.forEach { it.result(device) }
            next()
        } else {
            gatt.close()
            linkLost()
        }
    }

    @Deprecated("Deprecated in Java")
    override fun onCharacteristicRead(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, status: Int) {
        val callback = pendingRead ?: return
        pendingRead = null
        @Suppress("DEPRECATION")
        val value = characteristic.value
        if (status == BluetoothGatt.GATT_SUCCESS && value != null) callback.read(value)
        else callback.error("Failed to read characteristic ${characteristic.uuid}, status: $status")
        commandDone()
    }

    override fun onCharacteristicWrite(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, status: Int) {
        val callback = pendingWrite ?: return
        pendingWrite = null
        if (status == BluetoothGatt.GATT_SUCCESS) callback.success()
        else callback.error("Failed to write characteristic ${characteristic.uuid}", status)
        commandDone()
    }

    /**
     * finished runs only on success, but the command ends either way, so a failed status leaves
     * the notification map unchanged.
     */
    override fun onDescriptorWrite(gatt: BluetoothGatt, descriptor: BluetoothGattDescriptor, status: Int) {
        val finished = pendingDescriptor ?: return
        pendingDescriptor = null
        if (status == BluetoothGatt.GATT_SUCCESS) finished()
        commandDone()
    }

    /**
     * Not part of the queue: each value goes straight to the callback registered for its service
     * and characteristic, and is dropped when there is none.
     */
    override fun onCharacteristicChanged(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, value: ByteArray) {
        notifyCallbacks[key(characteristic.service.uuid, characteristic.uuid)]?.notified(value)
    }

    override fun toString(): String {
        return "${device.address} (${device.name}), rssi: $rssi"
    }

    companion object {
        private val CLIENT_CONFIGURATION = UUIDHelper.uuidFromString("2902")
    }
}
