package com.zenralor.microbot

import android.util.Log
import com.zenralor.microbot.BLE.BLEService

/**
 * Checks whether any listed gadget is not connected over BLE; on a disconnect it rescans and
 * backs off, otherwise it drops the interval.
 */
internal class CheckDisconnectResponseHandler : (AnyResponse<Array<MIBGadget>>) -> Unit {
    override fun invoke(it: AnyResponse<Array<MIBGadget>>) {
        var hasDisconnected = false
        val gadgets = it.data
        Log.w("HHHHHHHH", "AAAAAAAAAAAAAAAAAAA GADGETS: ${gadgets?.size}")
        if (gadgets != null) {
            if (gadgets.isNotEmpty()) {

                val gadgetIterator = gadgets.iterator()

                while (gadgetIterator.hasNext()) {
                    val gadgetInfo = gadgetIterator.next()

                    Log.w(
                        "HHHHHHHH",
                        "AAAAAAAAAAAAAAAAAAA ${gadgetInfo.uuid}: ${
                            BLEService.isConnected(
                                gadgetInfo.uuid
                            )
                        }"
                    )

                    // Stops at the first disconnected gadget, because one is enough to trigger a
                    // rescan.
                    if (!BLEService.isConnected(gadgetInfo.uuid)) {
                        hasDisconnected = true
                        break
                    }
                }
            }
        }
        // A null or empty gadget list counts as no disconnect.
        if (hasDisconnected) {
            MIBService.scanGadget()
            // The interval index is capped at 8, so repeated disconnects stop growing the backoff
            // there.
            if (MIBService.intervalIndex < 8) MIBService.intervalIndex++
            MIBService.addConnectInterval()
        } else MIBService.removeConnectInterval()
    }
}
