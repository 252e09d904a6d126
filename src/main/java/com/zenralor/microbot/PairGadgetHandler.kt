/*
 * Function object that forwards a gadget to MIBService.pairLegacyGadget.
 */
package com.zenralor.microbot

internal object PairGadgetHandler : (MIBGadget) -> Unit {
    override fun invoke(it: MIBGadget) {
        MIBService.pairLegacyGadget(it)
    }
}
