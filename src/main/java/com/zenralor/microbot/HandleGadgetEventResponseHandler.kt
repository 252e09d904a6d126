/*
 * Reconnects a gadget after an upgrade event, but only when the event's gadget has the same id.
 */
package com.zenralor.microbot

import android.util.Log

internal class HandleGadgetEventResponseHandler(private val gadget: MIBGadget) : (AnyResponse<MIBGadget>) -> Unit {
    override fun invoke(it: AnyResponse<MIBGadget>) {
        val upgradedGadget = it.data
        if (upgradedGadget != null && gadget.id == upgradedGadget.id) {
            // The incoming gadget takes the stored security key before connecting.
            upgradedGadget.security = gadget.security
            Log.v("MiB Service", "Found upgraded legacy gadget($gadget), try connect")
            MIBService.connectGadget(upgradedGadget)
        }
    }
}
