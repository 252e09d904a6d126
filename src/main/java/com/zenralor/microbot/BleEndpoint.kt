/*
 * Mutable data holder for a BLE endpoint's uuid, name and kwargs strings.
 */
package com.zenralor.microbot

data class BleEndpoint(
        var uuid: String = "",
        var name : String = "",
        var kwargs : String = "") {
}
