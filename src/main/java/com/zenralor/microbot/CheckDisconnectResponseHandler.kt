package com.zenralor.microbot

import android.util.Log
import com.zenralor.microbot.BLE.BLEService
import kotlin.jvm.internal.Lambda
import kotlin.jvm.internal.Ref

/**
 * Sets the shared flag when any listed gadget is not connected over BLE; on a disconnect it
 * rescans and backs off, otherwise it drops the interval.
 */
internal class CheckDisconnectResponseHandler(private val hasDisconnected: Ref.BooleanRef) :
    Lambda<Unit>(1), (AnyResponse<Array<MIBGadget>>) -> Unit {
    override fun invoke(it: AnyResponse<Array<MIBGadget>>) {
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
                        hasDisconnected.element = true
                        break
                    }
                }
            }
        }
        // A null or empty gadget list leaves the flag unchanged, so the outcome then depends on
        // what the caller set.
        if (hasDisconnected.element) {
            MIBService.scanGadget()
            // The interval index is capped at 8, so repeated disconnects stop growing the backoff
            // there.
            if (MIBService.intervalIndex < 8) MIBService.intervalIndex++
            MIBService.addConnectInterval()
        } else MIBService.removeConnectInterval()
    }
}
