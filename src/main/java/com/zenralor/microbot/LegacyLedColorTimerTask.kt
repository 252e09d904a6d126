package com.zenralor.microbot

import android.util.Log
import java.util.TimerTask

/**
 * Cycles the legacy gadget's LED through the colours while an upgrade is in progress, and cancels
 * itself once it is cleared.
 */
class LegacyLedColorTimerTask(
    private var count: Int,
    private val colors: List<*>,
    private val gadget: MIBGadget,
    private val interval: Int
) : TimerTask() {
    override fun run() {
        if (MIBService.upgradingLegacyGadget != null) {
            // The count is incremented before use, so a task started at count 1 shows colors[2]
            // first.
            count += 1
            // With 3 colours, counts 2, 3, 4, 5 select indices 2, 0, 1, 2.
            val nextColor = (colors[count % colors.size] as Number).toInt()
            Log.d("MiB Service", "Try change LED color to $nextColor")
            MIBService.setLegacyLED(gadget.uuid, nextColor, interval);
            MIBReceiver.gadgetEvent(gadget, MIBConstants.CoreEvent.GADGET_PAIRING, mapOf(
                "color" to (MIBService.colorName[nextColor] ?: "unknown")
            ))
        } else {
            Log.d("MiB Service", "LED timer is cancelled")
            cancel()
        }
    }
}
