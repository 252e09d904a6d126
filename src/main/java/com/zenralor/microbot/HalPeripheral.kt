/*
 * Holds a peripheral's identifying strings, each defaulting to empty, passed to the native
 * connect, disconnect and scan handlers.
 */
package com.zenralor.microbot

internal data class HalPeripheral (
    var uuid: String = "",
    var name: String = "",
    var mac : String = "",
    var version : String = "",
    var kind : String = "",
    var manufacturer_str : String = "",
    var service : String = ""
)
