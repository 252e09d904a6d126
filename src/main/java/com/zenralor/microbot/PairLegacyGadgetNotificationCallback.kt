package com.zenralor.microbot

import android.util.Log
import com.zenralor.microbot.BLE.Peripheral
import java.util.ArrayList

class PairLegacyGadgetNotificationCallback(private val gadget: MIBGadget) : Peripheral.NotificationCallback {
    override fun notified(value: ByteArray) {
        // Clearing this stops the LED colour cycling timer on its next tick.
        MIBService.upgradingLegacyGadget = null
        val securityCheckingBytes = ArrayList<Long>()
        val secKeyB = ArrayList<Byte>()
        // Bytes 1..16 of the notification hold the gadget's security key
        val v = value.copyOfRange(1,17)

        for (byte in v) {
            securityCheckingBytes.add(Util.ByteConverter.toLong(byte))
            secKeyB.add(byte)
        }

        val securityCheckingBytes2 = value.sliceArray(1..16)

        val secKeyB2 = value.sliceArray(1..16)
        var secKey2 = ""
        // The key is stored as hex text, so 16 bytes give a 32-character string.
        for (byte in secKeyB2) {
            secKey2 += Util.ByteConverter.toHexString(byte)
        }
        gadget.security =  secKey2
        Log.w("TTT","BYTE ARRAY ORIGIN size " + securityCheckingBytes2.size)

        Log.d("MiB Service", "Paired with legacy MicroBot: ${gadget.uuid}")
        // The "paired" event is sent only after the security key has been saved on the gadget.
        MIBReceiver.gadgetEvent(gadget, "paired", gadget.toMap())
    }
    override fun error(reason: String) {
        Log.w("MiB Service", "Failed to pair with legacy MicroBot(${gadget.uuid} ,reason: $reason")
    }

    override fun removed() {
    }
}
