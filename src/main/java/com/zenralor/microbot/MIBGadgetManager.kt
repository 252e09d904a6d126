/*
 * An entry point that hands gadget scanning and listing to MIBService.
 */
package com.zenralor.microbot

object MIBGadgetManager {
    fun scan(): MIBSession<MIBGadget> {
        return MIBService.scanGadget()
    }
    fun getAll(): MIBSession<Array<MIBGadget>> {
        return MIBService.getGadgets()
    }
}
