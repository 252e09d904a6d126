/*
 * Groups a boolean, an integer, a string and a HalPeripheral into one internal record.
 */
package com.zenralor.microbot

internal data class HalData(
    var boolean: Boolean,
    var integer: Int,
    var string: String,
    var peripheral: HalPeripheral
)
