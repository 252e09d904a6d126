/*
 * Handles the pairing notification of a legacy gadget: it stores the hex-encoded key carried in
 * the notification on the gadget and reports a paired event.
 */
package com.zenralor.microbot

import android.util.Log
import com.zenralor.microbot.BLE.Peripheral

class PairLegacyGadgetNotificationCallback(private val gadget: MIBGadget) : Peripheral.NotificationCallback {
    override fun notified(value: ByteArray) {
        // Clearing this makes LegacyLedColorTimerTask cancel itself on its next run.
        MIBService.upgradingLegacyGadget = null
        // Bytes 1..16 of the notification hold the gadget's security key
        val secKeyBytes = value.sliceArray(1..16)
        var secKey = ""
        for (byte in secKeyBytes) {
            secKey += Util.ByteConverter.toHexString(byte)
        }
        gadget.security =  secKey
        Log.w("TTT","BYTE ARRAY ORIGIN size " + secKeyBytes.size)

        Log.d("MiB Service", "Paired with legacy MicroBot: ${gadget.uuid}")
        MIBReceiver.gadgetEvent(gadget, "paired", gadget.toMap())
    }
    override fun error(reason: String) {
        Log.w("MiB Service", "Failed to pair with legacy MicroBot(${gadget.uuid} ,reason: $reason")
    }

    override fun removed() {
    }
}
