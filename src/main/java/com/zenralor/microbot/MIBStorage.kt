/*
 * Forwards storage reads and writes and the scan RSSI value to MIBService, which handles the JSON
 * and core calls.
 */
package com.zenralor.microbot

object MIBStorage {

    fun getValue(key: String, productName: String): MIBSession<Any> {
        return MIBService.getValue(key, productName)
    }

    fun setValue(key: String, value: Any, productName: String): MIBSession<Unit> {
        return MIBService.setValue(key, value, productName)
    }

    var scanRSSIValue: Int
        get() = MIBService.getScanRSSIValue()
        set(value) {
            MIBService.setScanRSSIValue(value)
        }

}
