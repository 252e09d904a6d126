/*
 * Once a legacy gadget's BLE link is up, subscribes to its connect characteristic and then writes
 * a 20-byte login payload to that same characteristic. The first notification back counts as a
 * connection and hands the gadget to the result callback.
 */
package com.zenralor.microbot

import android.bluetooth.BluetoothDevice
import android.util.Log
import com.zenralor.microbot.BLE.BLEService
import com.zenralor.microbot.BLE.Peripheral
import java.nio.ByteBuffer
import java.util.Date

class ConnectLegacyGadgetCallback(private val gadget: MIBGadget, private val resultCallback :(gadget : MIBGadget) -> Unit) : Peripheral.ConnectCallback {
    override fun result(device: BluetoothDevice) {
        BLEService.startNotification(gadget.uuid, MIBService.LEGACY_SERVICE_UUID, MIBService.LEGACY_CONNECT_CHARACTERISTIC_UUID, object : Peripheral.NotificationCallback {
            override fun notified(value: ByteArray) {
                Log.d("MiB Service", "Connected with MicroBot(${gadget.uuid})")
                // Any notification counts as success; its bytes are not inspected.
                resultCallback(gadget)
            }
            override fun error(reason: String) {
                Log.w("MiB Service", reason)
            }

            override fun removed() {

            }
        })
        // Payload: first 4 bytes of the current time, then the 16-character security key
        val keyLengthByte = 20
        val payload = ByteArray(keyLengthByte)
        // ByteBuffer is big-endian by default, so bytes 0..3 copied below are the high-order bytes
        // of the millisecond timestamp.
        val timestamp = ByteBuffer.allocate(8).putLong(Date().time).array()
        for (i in 0 .. 3) {
            payload[i] = timestamp[i]
        }
        // With any other key length, payload bytes 4..19 stay zero.
        if (gadget.security.length == 16) {
            for (i in 4 .. keyLengthByte - 1) {
                payload[i] = gadget.security[i - 4].toByte()
            }
        }
        BLEService.writeWithoutResponse(gadget.uuid, MIBService.LEGACY_SERVICE_UUID, MIBService.LEGACY_CONNECT_CHARACTERISTIC_UUID, payload)
    }
    override fun error(device: BluetoothDevice?, code: Int, reason: String) {

    }
}
