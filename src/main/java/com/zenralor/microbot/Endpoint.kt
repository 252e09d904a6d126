/*
 * Describes one endpoint call for callEndpoint; otp defaults to -1.
 */
package com.zenralor.microbot

data class Endpoint(
    var targetId: String = "",
    var name: String = "",
    var args : String = "",
    var kwargs: String = "",
    var productKey: String = "",
    var otp: Int = -1
)
