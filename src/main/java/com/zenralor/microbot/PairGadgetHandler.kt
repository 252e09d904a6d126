package com.zenralor.microbot

import kotlin.jvm.internal.Lambda

/**
 * Pairs each gadget it is given as a legacy gadget.
 */
internal object PairGadgetHandler : Lambda<Unit>(1), (MIBGadget) -> Unit {
    override fun invoke(it: MIBGadget) {
        MIBService.pairLegacyGadget(it)
    }
}
