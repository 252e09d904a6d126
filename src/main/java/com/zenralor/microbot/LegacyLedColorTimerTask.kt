package com.zenralor.microbot

import android.util.Log
import java.util.TimerTask
import kotlin.jvm.internal.Ref

/**
 * Cycles the legacy gadget's LED through the colours while an upgrade is in progress, and cancels
 * itself once it is cleared.
 */
class LegacyLedColorTimerTask(
    private val count: Ref.IntRef,
    private val colors: List<*>,
    private val gadget: MIBGadget,
    private val interval: Int
) : TimerTask() {
    override fun run() {
        if (MIBService.upgradingLegacyGadget != null) {
            // The count is incremented before use, so the first tick shows colors[1], not
            // colors[0].
            count.element += 1
            // With 3 colours, counts 1, 2, 3, 4 select indices 1, 2, 0, 1.
            val nextColor = (colors[count.element % colors.size] as Number).toInt()
            Log.d("MiB Service", "Try change LED color to $nextColor")
            MIBService.setLegacyLED(gadget.uuid, nextColor, interval);
            MIBReceiver.gadgetEvent(gadget, "pairing", mapOf(
                "color" to (MIBService.colorName[nextColor] ?: "unknown")
            ))
        } else {
            Log.d("MiB Service", "LED timer is cancelled")
            cancel()
        }
    }
}
