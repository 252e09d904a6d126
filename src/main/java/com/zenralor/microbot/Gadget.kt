/*
 * Holds one gadget's identity, firmware, model, battery and account fields; numbers default to -1,
 * text to empty.
 */
package com.zenralor.microbot

data class Gadget(
    var id: String = "",
    var uuid: String = "",
    var name: String = "",
    var kind: String = "",
    var mac: String = "",
    var sdkVersion: String = "",
    var firmware_version: String = "",
    var model_number: Int = -1,
    var security: String = "",
    var battery: Int = -1,
    var beacon: String = "",
    var accountId: String = ""
)
