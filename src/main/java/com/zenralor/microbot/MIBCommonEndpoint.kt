/*
 * Groups the default command strings for common endpoints, so a no-argument instance carries them
 * all.
 */
package com.zenralor.microbot

data class MIBCommonEndpoint(
    val connect: String = "connect",
    val pair: String = "pair",
    val unpair: String = "remove",
    val getInfo: String = "get_info",
    val getBatt: String = "get_batt",
    val reveal: String = "reveal",

    val setLed: String = "set_led",
    val syncTime: String = "sync_Time"
)
